/*
 * Serves staff-appointment RPC calls on the server. Most methods hand their arguments straight to
 * StaffGateway. changeRendering and getJobModes instead build a "staff" RpcRequest themselves and
 * send it through ComStimateCommonGateway. From the reply, each of these two reads a single named
 * attribute back as a string.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.server;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.StaffGateway;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpc;
import ru.ralvotec.common.util.DateUtils;

@Service
public class StaffRpcImpl extends BaseRpcServiceImpl implements StaffRpc {

    /**
     * Backs the plain delegating methods.
     */
    @Autowired private StaffGateway gateway;
    /**
     * Backs the two methods that build their own command requests.
     */
    @Autowired private ComStimateCommonGateway commonGateway;

    @Override
    public String changeRendering(AppointmentContext context) {
        // A decimal-separator comma is set on the formatter, so a rate count of 0.5 is sent as
        // "0,5" rather than "0.5".
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        // Dates go out as yyyy-MM-dd, and a missing date is sent as a null parameter. The boolean
        // becomes "1" or "0", and the job mode becomes its string form.
        RpcRequest request = new RpcRequest("staff", "ChangeRendering")
                .addParameter("ObjType", context.getObjType())
                .addParameter("ObjRef", context.getObjRef())
                .addParameter("FirstDate", context.getFirstDate() == null ? null : DateUtils.format(context.getFirstDate(), "yyyy-MM-dd"))
                .addParameter("LastDate", context.getLastDate() == null ? null : DateUtils.format(context.getLastDate(), "yyyy-MM-dd"))
                .addParameter("PersonId", context.getPersonId())
                .addParameter("NewRendering", context.isNewRendering() ? "1" : "0")
                .addParameter("RateCount", df.format(context.getRateCount()))
                .addParameter("JobMode", String.valueOf(context.getJobMode()));
        // The reply's ObjRef attribute is what the caller gets back.
        return commonGateway.sendCommandReturnStringFromAttribute(request, null, "ObjRef");
    }

    @Override
    public RecordValue[] getAppointments(String groupId, String onlyActual) {
        return gateway.getAppointments(groupId, onlyActual);
    }

    @Override
    public String[] getJobModes(String objRef) {
        // ObjType is fixed here rather than taken from the caller.
        RpcRequest request = new RpcRequest("staff", "GetJobModes")
                .addParameter("ObjType", 2790)
                .addParameter("ObjRef", objRef);
        // The Value attribute holds one job mode per line, so "A\r\nB" splits into ["A", "B"]. An
        // empty Value yields a one-element array holding "".
        return commonGateway.sendCommandReturnStringFromAttribute(request, null, "Value").split("\r\n");
    }

    @Override
    public String getPriorHistory(AppointmentContext context) {
        return gateway.getPriorHistory(context);
    }

    @Override
    public AppointmentContext getRendHistoryParams(String objRef) {
        return gateway.getRendHistoryParams(objRef);
    }

    @Override
    public ParamsMetadata getStaffObjectParams(String groupId, String objType, String objRef) {
        return gateway.getStaffObjectParams(groupId, objType, objRef);
    }
}
