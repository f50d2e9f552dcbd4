/*
 * Read-only pairing of an object type and reference with an int rights value, which stays 0 until
 * filled from outside.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A user's rights on an object type (and object).
 */
public class SecurityObjectRights extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String objRef;
	private String objType;
	private int rights;

	public String getObjRef() {
		return objRef;
	}

	public String getObjType() {
		return objType;
	}

	public int getRights() {
		return rights;
	}
}
