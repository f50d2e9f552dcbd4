/*
 * Named model for a user that adds no fields to its base; toString prints the name taken from
 * getName.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

public class User extends BaseStimateNamedModel {

	private static final long serialVersionUID = 1L;

	public User() {}
	
	public User(String name) {
		super(name);
	}

	@Override
	public String toString() {
		return "User [name="+getName()+"]";
	}
	
	
}
