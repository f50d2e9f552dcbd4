package ru.ralvotec.abi.gateway.salary;

import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;

/**
 * Timesheet layout for a section and report type.
 */
public interface TimesheetGateway {
	
	TimesheetMetadata getMetadata(String sectionId, int reportType);

}
