/*
 * Mutable bean of a department id with start and end dates, all strings; each setter only stores
 * its argument, so nothing checks the date format or that the start comes before the end.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The department and dates of a payroll.
 */
public class RenderingStuff extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String departmentId;
	private String endDate;
	private String startDate;

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
}
