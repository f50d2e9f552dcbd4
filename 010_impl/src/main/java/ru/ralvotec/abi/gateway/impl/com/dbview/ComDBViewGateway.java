/*
 * Wraps the remote dbview handlers. It loads and saves SQL scripts through the HandleSQLScript
 * handler, reads a table's field metadata through HandleTable, and lists the available
 * connections. Each public method sends its request through the inherited invokeHandleRequestRaw,
 * reads the binary result and copies its attributes and content onto model objects.
 * getTableMetadata first normalises each field's type and then derives both the field-name list
 * and the grid columns from the same array, using the private helpers at the end.
 */
package ru.ralvotec.abi.gateway.impl.com.dbview;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.dbview.DBViewGateway;
import ru.ralvotec.abi.gateway.dbview.model.Script;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class ComDBViewGateway extends DefaultComGateway implements DBViewGateway {

    @DispatchGatewayRequiring
    @Override
    public Script getScript(String scriptId) {
        // TODO response to object
        StimateBinaryResponseObject response = invokeHandleRequestRaw("dbview~HandleSQLScript", "ID", scriptId).readBinary().result();
        String connName = response.attr("ConnName").string();
        String content = response.content();
        // A response with neither a connection name nor content means no script was found, so null
        // is returned instead of an empty Script.
        if (connName == null && content == null) {
            return null;
        }
        Script script = new Script();
        script.setId(scriptId);
        script.setConnName(connName);
        script.setValue(content);
        // The modify-request flag is true only when IsReq is exactly the string "1"; any other
        // value gives false.
        script.setModifyRequest("1".equals(response.attr("IsReq").string()));
        return script;
    }

    @DispatchGatewayRequiring
    @Override
    public Script saveScript(Script script) {
        Preconditions.checkNotNull(script);

        // The script text goes as the content of a Result node. The ID is sent twice: as an
        // attribute of that node and as a separate request parameter.
        Node node = new Node("Result");
        node.addAttribute("ID", script.getId());
        node.setContent(script.getValue());

        StimateBinaryResponseObject response = invokeHandleRequestRaw("dbview~HandleSQLScript",
                StimateRequestParamsBuilder.newBuilder()
                        .param("ID", script.getId())
                        .node(node)
                        .buildArray())
                .readBinary().result();

        String connName = response.attr("ConnName").string();
        String content = response.content();
        if (connName == null && content == null) {
            return null;
        }
        // The caller's Script is updated in place with the connection name and text returned by
        // the server, and the same instance is returned; its modify-request flag is not changed.
        script.setConnName(connName);
        script.setValue(content);
        return script;
    }

    @DispatchGatewayRequiring
    @Override
    public SimpleTableMetadata getTableMetadata(String scriptId) {
        // TODO Check lowercase "content"
        List<Object> requestParams = new ArrayList<>(); // TODO builder
        // The parameters are a flat list of alternating names and values: ID, Refresh set to "1",
        // and "content" holding a JSON object whose command is GetFields.
        requestParams.add("ID");
        requestParams.add(scriptId);
        requestParams.add("Refresh");
        requestParams.add("1");
        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);

        FieldMetadata[] fields = invokeHandleRequestRaw("dbview~HandleTable", requestParams)
                .readBinary().result().object("fields").to(FieldMetadata[].class);
        // An empty or missing fields array gives null, not metadata with no columns.
        if (Lists.isNullOrEmpty(fields)) {
            return null;
        }

        // The type fix must run before the columns are built, because createColumnMetadata copies
        // each field's type as it is at that moment.
        Stream.of(fields).forEach(this::fixFieldMetadata);

        SimpleTableMetadata simpleTableMetadata = new SimpleTableMetadata();
        simpleTableMetadata.setFieldsMetadata(fields);
        // Field names, fieldsMetadata and grid columns all keep the order of the returned array.
        simpleTableMetadata.setFields(Stream.of(fields).map(FieldMetadata::getName).toArray(String[]::new));

        GridMetadata grid = new GridMetadata();
        grid.setColumns(Stream.of(fields).map(this::createColumnMetadata).toArray(ColumnMetadata[]::new));
        simpleTableMetadata.setGrid(grid);
        return simpleTableMetadata;
    }

    @DispatchGatewayRequiring
    @Override
    public List<String> getConnections() {
        StimateBinaryResponseObject response = invokeHandleRequestRaw("dbview~GetConnectionList").readBinary().result();
        // Connection names are the attribute names of the result node; the attribute values are
        // dropped and the order is kept.
        List<Map.Entry<String, Long>> attributes = response.getNode().getRawAttributes();
        return attributes.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private void fixFieldMetadata(FieldMetadata fm) {
        // Fields of type 14 are reported as type 1; every other type passes through unchanged.
        if (fm.getType() == 14) {
            fm.setType(1);
        }
    }

    private ColumnMetadata createColumnMetadata(FieldMetadata fm) {
        ColumnMetadata cm = new ColumnMetadata();
        cm.setDataType(fm.getType());
        cm.setFieldName(fm.getName());
        cm.setHeader(fm.getTitle());
        cm.setWidth(calculateFieldWidth(fm));

        // The column id is the field name. Every column gets options 8192 and is sortable,
        // whatever its field.
        cm.setId(fm.getName());
        cm.setOptions(8192);
        cm.setSortable(true);
        return cm;
    }

    private Integer calculateFieldWidth(FieldMetadata fm) {
        // A non-zero display width is scaled by 10, so 12 becomes 120. With zero, a field named
        // "id" in any case gets 50 and every other field gets 200.
        if (fm.getDisplayWidth() != 0) {
            return fm.getDisplayWidth() * 10;
        }

        // TODO get number from abi.json?
        return fm.getName().equalsIgnoreCase("id") ? 50 : 200;
    }

}
