package ru.ralvotec.abi.gateway.audit.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A named property of a signature or of the signer's certificate (validity dates, owner, algorithm...).
 */
public class SignProperty extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public SignProperty() {
	}

	public SignProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
