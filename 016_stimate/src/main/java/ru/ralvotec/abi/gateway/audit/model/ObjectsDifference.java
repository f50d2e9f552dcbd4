package ru.ralvotec.abi.gateway.audit.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A field whose value differs between the signed object (value1) and the current one (value2).
 */
public class ObjectsDifference extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String text;
	private String value1;
	private String value2;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
