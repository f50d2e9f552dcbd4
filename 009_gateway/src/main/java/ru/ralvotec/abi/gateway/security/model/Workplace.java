package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class Workplace extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String name;

	public Workplace() {
	}

	public Workplace(String name) {
		this.name = name;
	}


	public String getName() {
		return name;
	}
}
