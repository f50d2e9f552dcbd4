package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A mode of regular accruals, identified by its tag.
 */
public class AccrualMode extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private String shortCut;
	private int tag;

	public String getName() {
		return name;
	}

	public String getShortCut() {
		return shortCut;
	}

	public int getTag() {
		return tag;
	}
}
