/*
 * Relays staff queries to the remote "staff" module. Each method builds an RpcRequest with named
 * parameters and sends it through the inherited DefaultComGateway helpers. It then converts the
 * binary result into a RecordValue array, a string or a mapped model class. Methods with required
 * arguments check them before any request is sent.
 */
package ru.ralvotec.abi.gateway.impl.com.salary.staff;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.ComGatewayHelper;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.StaffGateway;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;

@Service
public class ComStaffGateway extends DefaultComGateway implements StaffGateway {

    @Override
    @DispatchGatewayRequiring
    public RecordValue[] getAppointments(String groupId, String onlyActual) {
        // groupId and onlyActual are forwarded as given, without null checks.
        var request = new RpcRequest("staff", "GetAppointmentsStringList")
                .addParameter("GroupId", groupId)
                .addParameter("OnlyActual", onlyActual);

        List<RecordValue> result = new ArrayList<>(0);
        // Each child node of the result becomes one RecordValue built from its ID and Name
        // attributes, in node order, so a result with no children yields an empty array.
        sendCommandInternal(request).readBinary()
                .result()
                .getNode()
                .getNodes()
                .forEach(n -> result.add( new RecordValue(n.getAttributeFirstValue("ID"), n.getAttributeFirstValue("Name"))));
        return result.toArray(new RecordValue[0]);
    }

    @Override
    @DispatchGatewayRequiring
    public String getPriorHistory(AppointmentContext context) {

        var request = new RpcRequest("staff", "getPriorHistory")
                .addParameter("ObjType", context.getObjType())
                .addParameter("ObjRef", context.getObjRef())
                .addParameter("PersonId", context.getPersonId());

        // The string is read from the "Result" attribute of the result node, with null passed
        // through as the helper's second argument.
        return ComGatewayHelper.getStringFromAttribute(
                sendCommandInternal(request).readBinary().result(),
                null, "Result");
    }

    @Override
    @DispatchGatewayRequiring
    public AppointmentContext getRendHistoryParams(String objRef) {
        // A null objRef throws NullPointerException here, so no request is sent.
        Preconditions.checkNotNull(objRef);
        var request = new RpcRequest("staff", "GetRendHistoryParams")
                .addParameter("ObjType", ObjTypes.RendHistory)
                .addParameter("objRef", objRef);
        // The request is sent as a one-element batch, and the result is mapped onto
        // AppointmentContext.
        return sendCommandsWithResultInternal(AppointmentContext.class, Collections.singletonList(request), null);
    }

    @Override
    @DispatchGatewayRequiring
    public ParamsMetadata getStaffObjectParams(String groupId, String objType, String objRef) {
        // Only objRef and objType are required, and groupId may be null.
        Preconditions.checkNotNull(objRef);
        Preconditions.checkNotNull(objType);
        var request = new RpcRequest("staff", "GetStaffObjectParams")
                .addParameter("GroupId", groupId)
                .addParameter("ObjType", objType)
                .addParameter("ObjRef", objRef);
        return sendCommandsWithResultInternal(ParamsMetadata.class, Collections.singletonList(request), null);
    }

}
