/*
 * Holds the class id, name and object type of one view page as three strings; the class offers
 * getters only and no setters.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A page of a multi-page view.
 */
public class ViewPage extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String clsId;
	private String name;
	private String objType;

	public String getClsId() {
		return clsId;
	}

	public String getName() {
		return name;
	}

	public String getObjType() {
		return objType;
	}
}
