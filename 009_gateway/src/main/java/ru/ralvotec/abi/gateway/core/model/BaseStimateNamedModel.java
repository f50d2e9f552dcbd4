package ru.ralvotec.abi.gateway.core.model;

/**
 * Base for gateway models that carry a display name.
 */
public class BaseStimateNamedModel extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String name;

	public BaseStimateNamedModel() {
	}

	public BaseStimateNamedModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
