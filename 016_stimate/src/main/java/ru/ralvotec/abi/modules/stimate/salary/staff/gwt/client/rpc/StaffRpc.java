/*
 * Synchronous GWT RPC contract for staff operations, served at StaffService.rpc relative to the
 * module base URL. GWT pairs it with StaffRpcAsync, whose methods must match these one for one
 * with an added AsyncCallback. The Async constant holds the generated client proxy and is null
 * whenever the code runs outside the browser, for example on the server.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;

@RemoteServiceRelativePath("StaffService.rpc")
public interface StaffRpc extends RemoteService {

    StaffRpcAsync Async = GWT.isClient()
            ? GWT.create(StaffRpc.class)
            : null;

    RecordValue[] getAppointments(String groupId, String onlyActual);

    String[] getJobModes(String workGroupRenderingId);
    AppointmentContext getRendHistoryParams(String rendId);
    ParamsMetadata getStaffObjectParams(String groupId, String objType, String objRef);
    String getPriorHistory(AppointmentContext renderingHistoryParams);
    String changeRendering(AppointmentContext appointmentContext);

}
