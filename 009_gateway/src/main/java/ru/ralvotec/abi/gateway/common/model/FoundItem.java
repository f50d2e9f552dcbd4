package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class FoundItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private int index;
	private String name;
	private String objRef;

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getObjRef() {
		return objRef;
	}
}
