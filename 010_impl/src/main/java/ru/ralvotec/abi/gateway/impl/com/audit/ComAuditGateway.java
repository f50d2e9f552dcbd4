/*
 * Sends audit module commands for signatures, object differences and notifications through the
 * DefaultComGateway invocation helpers. The asynchronous operations come in begin/end pairs: begin
 * sends the request with invokeAsyncHandleRequestRaw, and end turns the returned node into a typed
 * StimateAsyncResponse. The synchronous methods work in one of two ways. Some build an RpcRequest
 * with Base64 content parts and send it with sendCommandInternal. Others pass alternating
 * name/value arguments to invokeHandleRequestRaw and read the binary reply.
 */
package ru.ralvotec.abi.gateway.impl.com.audit;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.audit.AuditGateway;
import ru.ralvotec.abi.gateway.audit.model.ObjectsDifference;
import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;

@Service
public class ComAuditGateway extends DefaultComGateway implements AuditGateway {
    @DispatchGatewayRequiring
    @StimateAsync
    public StimateAsyncResponse<Void> beginDeleteSign(final String id, final String state, final String token) {
        // Parameters form a flat list of alternating names and values, for example ID, 42, Token,
        // t.
        List<Object> paramsArray = new ArrayList<>();
        paramsArray.add("ID");
        paramsArray.add(id);
        // State and Token are appended only when non-null, so each name is always followed by its
        // value.
        if (state != null) {
            paramsArray.add("State");
            paramsArray.add(state);
        }
        if (token != null) {
            paramsArray.add("Token");
            paramsArray.add(token);
        }
        return invokeAsyncHandleRequestRaw("audit~DeleteSign", paramsArray.toArray());
    }

    @DispatchGatewayRequiring
    public StimateAsyncResponse<Void> endDeleteSign(final Node node, final StimateAsyncCallContext ctx) {
        // Deletion has no payload, so end only completes the async response with null.
        return createStimateAsyncResponse(null);
    }

    @DispatchGatewayRequiring
    @StimateAsync
    public StimateAsyncResponse<SignInfo[]> beginGetSignsInfo(final String id, final String objType) {
        return invokeAsyncHandleRequestRaw("audit~GetObjectSigns", "ObjRef", id, "ObjType", objType);
    }

    @DispatchGatewayRequiring
    public StimateAsyncResponse<SignInfo[]> endGetSignsInfo(final Node node, final StimateAsyncCallContext ctx) {
        StimateBinaryResponseObject result = StimateBinaryResponseReader.read(node).result();
        // A non-array result yields an empty array rather than null.
        return createStimateAsyncResponse(result.isArray() ? result.to(SignInfo[].class) : new SignInfo[0]);
    }

    @DispatchGatewayRequiring
    public ObjectsDifference[] getObjectsDifferences(String signId, String objBase64) {
        RpcRequest request = new RpcRequest("audit", "GetObjectsDifferences");
        // The sign id goes as a parameter and the object data as the objData content part.
        request.addParameter("ID", signId).setEmptyCommand().addContent("objData", objBase64);
        StimateResponse response = sendCommandInternal(request);
        // An empty response gives an empty array. Otherwise the info array of the binary result is
        // mapped.
        return response.isEmpty() ? new ObjectsDifference[0] : response.readBinary().result().array("info").to(ObjectsDifference[].class);
    }

    @DispatchGatewayRequiring
    public byte[] getSignOrImageStream(final String id, final boolean isSign) {
        // The raw data of the result node is returned as the byte stream.
        return invokeHandleRequestRaw("audit~GetSignStream", "ID", id, "isSign", isSign)
                .readBinary()
                .result()
                .getNode().getData();
    }

    @DispatchGatewayRequiring
    public String saveSign(final String objId, final String objType, final String notes, final String objBase64, final String signBase64, final String token, final String options) {
        RpcRequest request = new RpcRequest("audit", "saveSign");
        // Object and sign data travel as two content parts, objData and signData.
        request.addParameter("ObjRef", objId).addParameter("ObjType", objType).addParameter("Notes", notes).setEmptyCommand().addContent("objData", objBase64).addContent("signData", signBase64);
        // Token and Options are added only when non-null.
        if (token != null) {
            request.addParameter("Token", token);
        }
        if (options != null) {
            request.addParameter("Options", options);
        }
        StimateResponse response = sendCommandInternal(request);
        // Returns the ID attribute of the result, or null when the response is empty.
        return response.isEmpty() ? null : response.readBinary().result().attr("ID").string();
    }

    @DispatchGatewayRequiring
    public StimateNotification[] getNotifications() {
        // Lists notifications with the list command and smart set to "1", then maps the Items
        // array.
        StimateBinaryResponseObject result = invokeHandleRequestRaw("audit~HandleNotifications", "Command", "list", "smart", "1").readBinary().result();
        return result.array("Items").to(StimateNotification[].class);
    }

    @DispatchGatewayRequiring
    public void deleteNotification(String notificationId) {
        // Uses the same endpoint with the delete command, and the reply is discarded.
        invokeHandleRequestRaw("audit~HandleNotifications", "Command", "delete", "ID", notificationId);
    }
}
