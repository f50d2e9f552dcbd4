/*
 * Holds an address's id and a checked marker, both strings with getters only.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * An address of a person.
 */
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
