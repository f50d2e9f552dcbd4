package ru.ralvotec.abi.gateway.core.model;

public class PersonAddressData extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String checked;
	private String id;

	public String getChecked() {
		return checked;
	}

	public String getId() {
		return id;
	}
}
