/*
 * Named report group whose constructors both hand off to the named base model, one with an
 * original name.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

public class ReportGroup extends BaseStimateNamedModel {
	private static final long serialVersionUID = 1L;

	public ReportGroup() {
		super();
	}

	public ReportGroup(String originalName) {
		super(originalName);
	}
}
