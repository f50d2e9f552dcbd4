package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A value entered for a field, identified by the field's id.
 */
public class FieldValue extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String value;

	public FieldValue() {
	}

	public FieldValue(String id, String value) {
		this.id = id;
		this.value = value;
	}
}
