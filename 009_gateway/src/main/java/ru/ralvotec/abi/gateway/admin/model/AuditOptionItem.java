/*
 * Two fields with getters and no setters; getChecked returns a primitive, false when never filled.
 */
package ru.ralvotec.abi.gateway.admin.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * One audit option with its check state.
 */
public class AuditOptionItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private boolean checked;
	private String text;

	public boolean getChecked() {
		return checked;
	}

	public String getText() {
		return text;
	}
}
