package ru.ralvotec.abi.gateway.departments.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

public class DepartmentUser extends BaseStimateNamedModel {
	private static final long serialVersionUID = 1L;

	private int id;
	private boolean state;

	public int getId() {
		return id;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
