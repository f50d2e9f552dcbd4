package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The module and object type a column's editor works with.
 */
public class ColumnParams extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String module;
	private String objType;

	public String getModule() {
		return module;
	}

	public String getObjType() {
		return objType;
	}
}
