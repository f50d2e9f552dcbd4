/*
 * Declares the GWT RPC contract for the timesheet service, reached at TimesheetService.rpc. It
 * covers timesheet metadata for a section and report type, and month calendar data for a prepared
 * request.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;
import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;

@RemoteServiceRelativePath("TimesheetService.rpc")
public interface TimesheetRpc extends RemoteService {
	/**
	 * The proxy is created only when running in the browser. On the server this field is null.
	 */
	TimesheetRpcAsync Async = GWT.isClient() ? (TimesheetRpcAsync) GWT.create( TimesheetRpc.class ) : null;

    TimesheetMetadata getMetadata(String sectionId, int reportType);
    
    TimesheetCalendarMetadata getTimesheetCalendarMetadata(RpcRequest request);
}
