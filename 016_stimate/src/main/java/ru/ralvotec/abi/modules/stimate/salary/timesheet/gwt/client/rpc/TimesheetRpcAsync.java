/*
 * Asynchronous client counterpart of TimesheetRpc. Each method takes the same arguments plus a
 * callback that receives the result.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;
import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;

public interface TimesheetRpcAsync {
    void getMetadata(String sectionId, int reportType, AsyncCallback<TimesheetMetadata> callback);

    void getTimesheetCalendarMetadata(RpcRequest request, AsyncCallback<TimesheetCalendarMetadata> callback);
}
