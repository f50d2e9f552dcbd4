/*
 * Wraps the array of report changes that beginSetCellText yields; changes stays null until
 * setChanges is called.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class ReportChanges extends BaseStimateModel {

	private static final long serialVersionUID = 1L;
	private ReportChange[] changes;

	public ReportChanges() {
	}

	public ReportChange[] getChanges() {
		return this.changes;
	}

	public void setChanges(ReportChange[] changes) {
		this.changes = changes;
	}

}
