/*
 * Hands the workplace name to the BaseStimateNamedModel constructor; the no-argument constructor
 * leaves naming to that base class.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

/**
 * A workplace of a configuration user.
 */
public class Workplace extends BaseStimateNamedModel {
	private static final long serialVersionUID = 1L;

	public Workplace() {
	}

	public Workplace(String name) {
		super(name);
	}
}
