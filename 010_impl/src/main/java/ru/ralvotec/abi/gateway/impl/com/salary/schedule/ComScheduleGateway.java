/*
 * Builds schedule table metadata and relays two schedule requests to the remote service, turning
 * each binary reply into a model object. getMetadata combines two sources. The grid layout is
 * parsed from a resource found relative to this class. The field names come from a live
 * "schedule~HandleTable" GetFields call, so each getMetadata call makes one remote round trip.
 * getWorkModeParams and setParamObjectText send one request each and map the result node onto the
 * return type.
 */
package ru.ralvotec.abi.gateway.impl.com.salary.schedule;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.salary.ScheduleGateway;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComScheduleGateway extends DefaultComGateway implements ScheduleGateway {

    @Override
    @DispatchGatewayRequiring
    public SimpleTableMetadata getMetadata() {
        // The grid comes from the bundled resource, but the field list is fetched anew on every
        // call, so a failing remote call makes the whole method fail.
        var metadata = readMetadata("-masterMetadata.json");
        metadata.setFields(getFields());
        return metadata;
    }

    @Override
    @DispatchGatewayRequiring
    public ParamsMetadata getWorkModeParams(String groupId) {
        // "Mode" and groupId are passed as plain arguments, and the whole result node is mapped
        // onto ParamsMetadata.
        return invokeHandleRequestRaw("schedule~GetWorkModeParams", "Mode", groupId)
                .readBinary()
                .result()
                .to(ParamsMetadata.class);
    }

    @Override
    @DispatchGatewayRequiring
    public RecordValueFiltered setParamObjectText(RpcRequest rpcRequest) {
        // The caller's request is sent unchanged, and only the ObjRef, Text and EditVal attributes
        // of the result are copied.
        var resp = sendCommandInternal(rpcRequest).readBinary().result();
        var recordValueFiltered = new RecordValueFiltered();
        recordValueFiltered.setObjRef(resp.attr("ObjRef").string());
        recordValueFiltered.setText(resp.attr("Text").string());
        recordValueFiltered.setEditVal(resp.attr("EditVal").string());
        return recordValueFiltered;
    }

    private String[] getFields() {
        // The list holds alternating name and value entries: objtype 2004, groupId 0, then content
        // holding a JSON object whose command is GetFields.
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("objtype");
        requestParams.add("2004");
        requestParams.add("groupId");
        requestParams.add("0");
        var content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);

        // Prepare result
        var array = StimateBinaryResponseReader.read(invokeHandleRequestRaw("schedule~HandleTable", requestParams).asNode())
                .result()
                .array("Fields");
        List<String> result = new ArrayList<>();
        // Names keep the order of the Fields array, so an empty array gives an empty String array.
        for (StimateBinaryResponseObject item : array) {
            result.add(item.attr("Name").string());
        }
        return result.toArray(new String[0]);
    }

    private SimpleTableMetadata readMetadata(String postfix) {
        // The resource text is wrapped as a StimateResponse and parsed by the inherited gson
        // reader, and its result is mapped onto GridMetadata.
        var result = gson.read(new StimateResponse(IoUtils.getClassRelatedResourceAsString(ComScheduleGateway.class, postfix)))
                .result();
        var metadata = new SimpleTableMetadata();
        metadata.setGrid(result.to(GridMetadata.class));
        return metadata;
    }
}
