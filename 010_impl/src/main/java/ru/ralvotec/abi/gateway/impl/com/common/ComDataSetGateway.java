/*
 * Builds table metadata for a path in the programs module from two requests sent in order.
 * GetTableLayout supplies the grid columns. A HandleTable call with the GetFields command supplies
 * the field names. Both go into one SimpleTableMetadata.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.DataSetGateway;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;

@Service
public class ComDataSetGateway extends BaseComGatewayImpl implements DataSetGateway {

    private static final String MODULE = "programs";
    private static final String TOKEN = "HandleTable";

    @DispatchGatewayRequiring
    public SimpleTableMetadata getDataSetMetadata(final String path) {
        // A null path fails with NullPointerException before any request is sent.
        Preconditions.checkNotNull(path);
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("Path");
        requestParams.add(path);
        // Module and method are joined with "~", giving "programs~GetTableLayout".
        StimateBinaryResponseObject result = invokeHandleRequestRaw(MODULE + "~" + "GetTableLayout", requestParams).readBinary().result();
        SimpleTableMetadata metadata = new SimpleTableMetadata();
        GridMetadata gridMetadata = new GridMetadata();
        gridMetadata.setColumns(result.array("columns").to(ColumnMetadata[].class));
        metadata.setGrid(gridMetadata);
        // A second request is made here, so each metadata call costs two round trips.
        metadata.setFields(getFields(path));
        return metadata;
    }

    @DispatchGatewayRequiring
    private String[] getFields(final String path) {
        Preconditions.checkNotNull(path);
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("path");
        requestParams.add(path);
        // The command travels inside a JSON object passed as the content parameter, so the request
        // is programs~HandleTable with content {"command":"GetFields"}.
        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);
        StimateBinaryResponseArray array = invokeHandleRequestRaw(MODULE + "~" + TOKEN, requestParams)
                .readBinary().result().array("Fields");
        List<String> result = new ArrayList<>();
        // The Name attribute of each Fields item is collected in response order.
        for (StimateBinaryResponseObject item : array) {
            result.add(item.attr("Name").string());
        }
        return result.toArray(new String[0]);
    }
}
