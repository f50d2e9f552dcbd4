/*
 * Builds table and filter metadata for accounts screens by sending commands to "accounts~"
 * handlers and mapping the binary replies into model classes. Each public table-metadata method
 * pairs a grid layout with a list of field names. The layout comes from "accounts~GetTableLayout"
 * or from a bundled JSON resource. The field names come from a separate request whose content is
 * the "GetFields" command. Request parameters are built as flat lists in which names and values
 * alternate.
 */
package ru.ralvotec.abi.gateway.impl.com.accounts;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.accounts.AccountsGateway;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComAccountsGateway extends BaseComGatewayImpl implements AccountsGateway {
    private static final String MODULE = "accounts";

    @Autowired
    private GsonBean gson;

    /**
     * A new mutable list is built on each call so that callers can append their own pairs to it.
     * It starts with the pair Path = "TransactionFilter".
     */
    private List<Object> createRequestParams() {
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("Path");
        requestParams.add("TransactionFilter");
        return requestParams;
    }

    @DispatchGatewayRequiring
    private FieldMetadata[] getTransactionJournalTableFields() {
        List<Object> requestParams = createRequestParams();
        // The content value is the JSON object {"command":"GetFields"}. The reply's "fields"
        // object is mapped to FieldMetadata entries.
        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);
        return invokeHandleRequestRaw("accounts~HandleTable", requestParams).readBinary().result().object("fields").to(FieldMetadata[].class);
    }

    /**
     * план счетов бух. книги
     */
    @DispatchGatewayRequiring
    private FieldMetadata[] getAccountsBookPlanTableFields() {
        // The plan table is chosen with objType given as the string "1".
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("objType");
        requestParams.add("1");
        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);
        return invokeHandleRequestRaw("accounts~HandlePlanTable", requestParams).readBinary().result().object("fields").to(FieldMetadata[].class);
    }

    /**
     * аналитика субсчета
     */
    @DispatchGatewayRequiring
    private FieldMetadata[] getAccountsBookAnalyticTableFields() {
        // The analytic table is selected by a fixed groupID string.
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("groupID");
        requestParams.add("32971");
        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("GetFields"));
        requestParams.add("content");
        requestParams.add(content);
        return invokeHandleRequestRaw("accounts~HandleAnalyticTable", requestParams).readBinary().result().object("fields").to(FieldMetadata[].class);
    }

    /**
     * The output keeps the input's length and order. For example, fields named "Date" and "Sum"
     * give {"Date", "Sum"}.
     */
    private String[] getFieldNames(FieldMetadata[] fieldMetadatas) {
        String[] fieldNames = new String[fieldMetadatas.length];
        for (int i = 0; i < fieldMetadatas.length; i++) {
            fieldNames[i] = fieldMetadatas[i].getName();
        }
        return fieldNames;
    }

    @DispatchGatewayRequiring
    @Override
    public RefBookMetadata getTransactionJournalTableMetadata() {
        // The layout request reuses the Path/TransactionFilter pair. The field names are fetched
        // in a second round trip through getTransactionJournalTableFields.
        List<Object> requestParams = createRequestParams();
        RefBookMetadata metadata = new RefBookMetadata();
        StimateBinaryResponseObject result = invokeHandleRequestRaw("accounts~GetTableLayout", requestParams).readBinary().result();
        metadata.setGrid(result.to(GridMetadata.class));
        metadata.setFields(getFieldNames(getTransactionJournalTableFields()));
        return metadata;
    }

    @DispatchGatewayRequiring
    @Override
    public ParamMetadata[] getTransactionJournalFilterMetadata() {
        // The reply's "Items" object is mapped to ParamMetadata entries.
        return invokeHandleRequestRaw("accounts~GetTransFilterParams").readBinary().result().object("Items").to(ParamMetadata[].class);
    }

    @DispatchGatewayRequiring
    @Override
    public String applyTransFilter() {
        // Only the reply's "text" attribute is returned, as a string.
        return invokeHandleRequestRaw("accounts~ApplyTransFilter").readBinary().result().attr("text").string();
    }

    @DispatchGatewayRequiring
    @Override
    public RefBookMetadata getAccountsBookTableMetadata() {
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("objType");
        // Here objType is passed as ObjTypes.AccountPlan, whereas the matching fields request
        // sends the string "1".
        requestParams.add(ObjTypes.AccountPlan);

        RefBookMetadata metadata = new RefBookMetadata();
        StimateBinaryResponseObject result = invokeHandleRequestRaw("accounts~GetTableLayout", requestParams).readBinary().result();
        GridMetadata gridMetadata = result.to(GridMetadata.class);
        // Extra columns are read from a bundled JSON resource and parsed through the same response
        // reader used for server text.
        ColumnMetadata[] customColumnMetadatas = gson.read(new StimateResponse(
                IoUtils.getClassRelatedResourceAsString(ComAccountsGateway.class, "-accountsBookViewMainTableCustomColumns.json"))).result().to(ColumnMetadata[].class);
        List<ColumnMetadata> customColumns = Arrays.asList(customColumnMetadatas);
        // The bundled columns come first and the server's columns follow. For example, 2 custom
        // columns and 5 layout columns give 7 columns, with the custom ones at positions 0 and 1.
        List<ColumnMetadata> columns = new ArrayList<>(customColumns.size() + gridMetadata.getColumns().length);
        columns.addAll(customColumns);
        columns.addAll(Arrays.asList(gridMetadata.getColumns()));

        gridMetadata.setColumns(columns.toArray(new ColumnMetadata[columns.size()]));
        // The grid is forced into tree mode, with "Text" as the tree column, whatever the server
        // layout says.
        gridMetadata.setTree(true);
        gridMetadata.setTreeColumn("Text");
        metadata.setGrid(gridMetadata);
        metadata.setFields(getFieldNames(getAccountsBookPlanTableFields()));
        return metadata;
    }

    @DispatchGatewayRequiring
    @Override
    public RefBookMetadata getAccountsBookAnalyticTableMetadata() {
        RefBookMetadata metadata = new RefBookMetadata();
        // The whole grid layout comes from a bundled resource; only the field names are fetched
        // from the server.
        GridMetadata gridMetadata = gson.read(new StimateResponse(
                IoUtils.getClassRelatedResourceAsString(ComAccountsGateway.class, "-accountsBookViewAnalyticTableMetadata.json"))).result().to(GridMetadata.class);
        metadata.setGrid(gridMetadata);
        metadata.setFields(getFieldNames(getAccountsBookAnalyticTableFields()));
        return metadata;
    }
}
