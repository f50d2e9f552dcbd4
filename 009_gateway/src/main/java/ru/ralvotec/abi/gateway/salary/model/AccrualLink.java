package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A link of an accrual to another pay type; type "2" marks a checked link.
 */
public class AccrualLink extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String type;
	private String value;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
