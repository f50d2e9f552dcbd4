/*
 * Registers the timesheet client module as an Errai entry point under the id "stimate.timesheet".
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class TimesheetModule extends BaseModule{
	@Override
	public String getId() {
		return "stimate.timesheet";
	}
}
