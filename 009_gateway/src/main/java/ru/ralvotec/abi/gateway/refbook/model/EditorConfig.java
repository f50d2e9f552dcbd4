/*
 * Holds the module and object type pair a field editor is configured with. It can be made empty
 * and filled through the setters, or built at once with the two-argument constructor.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The module and object type a field editor loads its values from.
 */
public class EditorConfig extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String module;
	private String objType;

	public EditorConfig() {
	}

	public EditorConfig(String module, String objType) {
		this.module = module;
		this.objType = objType;
	}


	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}
}
