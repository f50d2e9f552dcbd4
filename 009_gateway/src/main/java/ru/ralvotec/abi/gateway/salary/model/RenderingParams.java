/*
 * Read-only bean of appointment and department ids plus start and end dates, all four kept as
 * strings, so parsing and date format are left to the callers.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The department and dates of a staff appointment.
 */
public class RenderingParams extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String appointmentId;
	private String departmentId;
	private String endDate;
	private String startDate;

	public String getAppointmentId() {
		return appointmentId;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getStartDate() {
		return startDate;
	}
}
