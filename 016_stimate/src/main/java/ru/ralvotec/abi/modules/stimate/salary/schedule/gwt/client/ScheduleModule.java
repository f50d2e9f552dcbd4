/*
 * Errai entry point for the schedule client module, which reports itself to the workspace as
 * "stimate.schedule".
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class ScheduleModule extends BaseModule {
	@Override
	public String getId() {
		return "stimate.schedule";
	}
}
