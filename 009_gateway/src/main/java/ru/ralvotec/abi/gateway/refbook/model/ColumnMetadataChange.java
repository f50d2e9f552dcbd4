package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A user's change of a grid column: caption and visibility.
 */
public class ColumnMetadataChange extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String fieldName;
	private boolean hidden;

	public String getCaption() {
		return caption;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isHidden() {
		return hidden;
	}
}
