package ru.ralvotec.abi.gateway.departments.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

/**
 * A user that can be linked to a department; state tells whether it is linked.
 */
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
