/*
 * Search match whose three fields have getters only; StimlNodeMapper names FoundItemMapper for it,
 * and index is 0 when never filled.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.stiml.FoundItemMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * One match of a search in a reference book.
 */
@StimlNodeMapper(FoundItemMapper.class)
public class FoundItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private int index;
	private String name;
	private String objRef;

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getObjRef() {
		return objRef;
	}
}
