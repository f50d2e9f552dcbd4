package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.stiml.RefBookNoteDetailMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * A note detail of a reference book: the text column shown below the grid.
 */
@StimlNodeMapper(RefBookNoteDetailMetadataMapper.class)
public class RefBookNoteDetailMetadata extends BaseTableMetadata<RefBookNoteDetailMetadata> {
	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}
}
