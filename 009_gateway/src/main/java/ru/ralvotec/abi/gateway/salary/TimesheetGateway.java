package ru.ralvotec.abi.gateway.salary;

import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;

/**
 * Timesheet layout for one employee over the given number of days.
 */
public interface TimesheetGateway {
	
	TimesheetMetadata getMetadata(String employeeCode, int days);

}
