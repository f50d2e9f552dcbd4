/*
 * Callback form of StaffRpc, used by client code through StaffRpc.Async. Each method takes the
 * same parameters as its synchronous twin plus a callback that receives either the result or the
 * failure. GWT checks this pairing when it generates the proxy, so a signature change in one
 * interface has to be repeated in the other.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;

public interface StaffRpcAsync {

    void getAppointments(String groupId, String onlyActual, AsyncCallback<RecordValue[]> asyncCallback);

    void getJobModes(String workGroupRenderingId, AsyncCallback<String[]> asyncCallback);
    void getRendHistoryParams(String rendId, AsyncCallback<AppointmentContext> asyncCallback);
    void getStaffObjectParams(String groupId, String objType, String objRef, AsyncCallback<ParamsMetadata> asyncCallback);
    void getPriorHistory(AppointmentContext renderingHistoryParams, AsyncCallback<String> asyncCallback);
    void changeRendering(AppointmentContext appointmentContext, AsyncCallback<String> asyncCallback);
}
