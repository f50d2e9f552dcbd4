/*
 * Serves the client-side TimesheetRpc interface on the server by passing each call straight to a
 * gateway. Report metadata comes from the timesheet gateway, and calendar metadata comes from the
 * shared command-sending gateway.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.server;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.salary.TimesheetGateway;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;
import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc.TimesheetRpc;

@Service
public class TimesheetRpcImpl extends BaseRpcServiceImpl implements TimesheetRpc {

	@Autowired
	private TimesheetGateway gateway;
	@Autowired
	private StimateCommonGateway commonGateway;

	@Override
	public TimesheetMetadata getMetadata(String sectionId, int reportType) {
		return gateway.getMetadata(sectionId, reportType);
	}

	@Override
	public TimesheetCalendarMetadata getTimesheetCalendarMetadata(
			RpcRequest request) {
		// Wraps the single request in a one-element immutable list and asks for the result typed
		// as TimesheetCalendarMetadata. The third argument is passed as null.
		return commonGateway.sendCommandsWithResult(TimesheetCalendarMetadata.class,
				Collections.singletonList(request), null);
	}

}
