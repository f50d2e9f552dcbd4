/*
 * Serves reference-book layout, field lists, parameter panels and record data as a Spring service.
 * Most methods build a flat list that alternates parameter names and values, then send it under a
 * "module~command" name. Responses are read through readBinary, through
 * StimateBinaryResponseReader, or through the injected GsonBean. getRefBookMetadata combines a
 * GetTableLayout answer with further getFields requests: one for the main table and one for each
 * detail that has Columns. getRefBooks answers from the fixed REFBOOKS_STUB table without any
 * request.
 */
package ru.ralvotec.abi.gateway.impl.com.refbook;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.RefBooksGateway;
import ru.ralvotec.abi.gateway.refbook.model.ColumnParams;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookNoteDetailMetadata;

@Service
public class ComRefBooksGateway extends BaseComGatewayImpl implements RefBooksGateway {

    /**
     * Each row holds module, objtype and display name, in that order. getRefBooks reads them by
     * index 0, 1 and 2.
     */
    private static final String[][] REFBOOKS_STUB = new String[][] {
            new String[] {"organizations","0","Справочник организаций"},
            new String[] {"persons","0","Сотрудники"}
    };

    /**
     * Parses the responses of getHistory and getValueColumn. The other methods use the binary
     * reader instead.
     */
    @Autowired
    private GsonBean gson;

    @DispatchGatewayRequiring
    public ColumnParams getColumnParams(String module, String docId, String id) {
        // module is not checked, so a null module is concatenated into the command name as
        // "null~GetColumnParams".
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(docId);

        List<Object> requestParams = new ArrayList<>();
        requestParams.add("ID");requestParams.add(id);
        requestParams.add("DocID");requestParams.add(docId);

        StimateBinaryResponseObject result = invokeHandleRequestRaw(module + "~GetColumnParams",
                requestParams.toArray()).readBinary().result();

        return result.to(ColumnParams.class);
    }

    @DispatchGatewayRequiring
    public String[] getFields(String module, String token, String objtype, String groupId) {
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(token);
        Preconditions.checkNotNull(objtype);

        List<Object> requestParams = new ArrayList<>();
        requestParams.add("objtype");requestParams.add(objtype);

        // groupId is sent only when it is neither null nor empty.
        if (!Strings.isNullOrEmpty(groupId)) {
            requestParams.add("groupId");requestParams.add(groupId);
        }

        // The value of "content" is the JSON object {"command":"GetFields"}.
        JsonObject content = new JsonObject();
        content.add("command",new JsonPrimitive("GetFields"));
        requestParams.add("content");requestParams.add(content);

        // The response node is parsed with StimateBinaryResponseReader. The "Name" of each entry
        // in "Fields" is collected in response order.
        StimateBinaryResponseArray array
                = (StimateBinaryResponseReader.read(invokeHandleRequestRaw(module + "~" + token, requestParams).asNode()))
                .result().array("Fields");

        List<String> result = new ArrayList<>();
        for (StimateBinaryResponseObject item : array) {
            result.add(item.attr("Name").string());
        }

        return result.toArray(new String[0]);
    }

    @DispatchGatewayRequiring
    public RecordSet getHistory(String module, String token, String objtype, String id, String column) {
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(token);
        Preconditions.checkNotNull(objtype);

        // id and column are not checked and are passed as given. The raw answer is wrapped in
        // StimateResponse and then parsed with gson.
        StimateResponse response = new StimateResponse(invokeHandleRequestStub(module + "~GetHistory",
                "objtype", objtype, "id", id, "column", column));

        return gson.read(response).result().to(RecordSet.class);
    }

    @DispatchGatewayRequiring
    public ParamsMetadata getParamPanelMetadata(String module, String groupId, String path, String prm) {
        List<Object> requestParams = new ArrayList<>();
        // Unlike prm and path, groupId is always added, even when it is null or empty.
        requestParams.add("groupId");requestParams.add(groupId);

        if (!Strings.isNullOrEmpty(prm)) {
            requestParams.add("prm");requestParams.add(prm);
        }

        if (!Strings.isNullOrEmpty(path)) {
            requestParams.add("path");requestParams.add(path);
        }

        StimateBinaryResponseObject result = invokeHandleRequestRaw(
                module + "~HandleParams", requestParams).readBinary().result();

        // A missing "Items" array gives an empty array, so items is never null. Path is set only
        // when the response has it.
        ParamMetadata[] items = result.array("Items").exists()
                ? result.array("Items").to(ParamMetadata[].class) : new ParamMetadata[0];

        ParamsMetadata params = new ParamsMetadata();

        if (result.hasAttr("Path")) {
            params.setPath(result.attr("Path").string());
        }
        params.setItems(items);

        return params;
    }

    @DispatchGatewayRequiring
    public RefBookMetadata getRefBookMetadata(String sectionId, String module, String cachedObjtype, String groupId) {
        Preconditions.checkNotNull(module);

        List<Object> requestParams = new ArrayList<>();
        // Falls back to "0" when there is no cached objtype.
        requestParams.add("objtype"); requestParams.add(cachedObjtype != null ? cachedObjtype : "0");

        if (!Strings.isNullOrEmpty(groupId)) {
            requestParams.add("groupId");requestParams.add(groupId);
        }

        if (!Strings.isNullOrEmpty(sectionId)) {
            requestParams.add("sectionId");requestParams.add(sectionId);
        }

        StimateBinaryResponseObject result = invokeHandleRequestRaw(module + "~GetTableLayout", requestParams)
                .readBinary().result();

        RefBookMetadata metadata = new RefBookMetadata();
        // Precedence is the response's objType, then cachedObjtype, then "0". The chosen value
        // also feeds the getFields call below.
        metadata.setObjType(result.hasAttr("objType") ? result.attr("objType").string() : cachedObjtype != null ? cachedObjtype : "0");
        metadata.setGrid(result.to(GridMetadata.class));
        metadata.setQuickFilter(result.object("quickFilter").to(ParamMetadata.class));
        metadata.setSearch(result.object("search").to(ParamMetadata[].class));
        metadata.setNotes(result.object("notes").to(RefBookNoteDetailMetadata[].class));
        // Sends a second request with token "HandleTable" to fill the field names.
        metadata.setFields(getFields(module,"HandleTable", metadata.getObjType(), groupId));

        // Existence is tested on the "details" object, while the loop reads the "details" array.
        if (result.object("details").exists()) {
            List<RefBookDetailMetadata> details = new ArrayList<>();

            for (StimateBinaryResponseObject detailObject : result.array("details")) {
                RefBookDetailMetadata detail = new RefBookDetailMetadata();

                detail.setModule(detailObject.attr("module").string());
                detail.setToken(detailObject.attr("token").string());
                detail.setCaption(detailObject.attr("caption").string());
                detail.setClsid(detailObject.attr("clsid").string());
                detail.setObjType(detailObject.attr("objType").string());

                // path, prm and progId come from each detail's nested "params" object.
                detail.setPath(detailObject.object("params").attr("path").string());
                detail.setPrm(detailObject.object("params").attr("prm").string());
                detail.setProgId(detailObject.object("params").attr("progId").string());

                // Only details with "Columns" get a grid and fields. Their objType is replaced by
                // params.objType, the tree flag reflects whether a "tree" attribute is present,
                // and each one costs another getFields request.
                if (detailObject.object("Columns").exists()) {
                    detail.setObjType(detailObject.object("params").attr("objType").string());
                    detail.setGrid(detailObject.to(GridMetadata.class));
                    detail.getGrid().setTree(detailObject.hasAttr("tree"));
                    detail.setFields(getFields(detail.getModule(), detail.getToken(), detail.getObjType(), groupId));
                }

                details.add(detail);
            }

            // Details stay unset rather than becoming an empty array when none were collected.
            if (details.size() > 0 ) {
                metadata.setDetails(details.toArray(new RefBookDetailMetadata[details.size()]));
            }
        }


        return metadata;
    }

    @DispatchGatewayRequiring
    public List<RefBook> getRefBooks() {
        List<RefBook> result = new ArrayList<>();

        // Builds a new list from REFBOOKS_STUB on every call, with no server request.
        for (String[] refBookStubData : REFBOOKS_STUB) {
            RefBook rb = new RefBook();

            rb.setModule(refBookStubData[0]);
            rb.setObjtype(refBookStubData[1]);
            rb.setName(refBookStubData[2]);

            result.add(rb);
        }

        return result;
    }

    @DispatchGatewayRequiring
    public RecordValue getValueColumn(String module, String token, String objtype, String id, String column) {
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(token);
        Preconditions.checkNotNull(objtype);

        // Sent with invokeHandleRequest, and the answer is parsed with gson. id and column are not
        // checked.
        StimateResponse response = invokeHandleRequest(module + "~" + token,
                "objtype", objtype, "ID", id, "column", column);

        return gson.read(response).result().to(RecordValue.class);
    }

    @DispatchGatewayRequiring
    public int refreshData(String module, String token, String objtype, String groupId) {
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(token);
        Preconditions.checkNotNull(objtype);

        List<Object> requestParams = new ArrayList<>();
        requestParams.add("objtype");requestParams.add(objtype);

        // Only null is filtered here, so an empty groupId is still sent, unlike in getFields.
        if (groupId != null) {
            requestParams.add("groupId");
            requestParams.add(groupId);
        }

        JsonObject content = new JsonObject();
        content.add("command", new JsonPrimitive("Refresh"));

        requestParams.add("content");
        requestParams.add(content);

        StimateBinaryResponseObject result = invokeHandleRequestRaw(module + "~" + token,
                requestParams).readBinary().result();

        // A missing recordCount gives 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return result.hasAttr("recordCount") ? Integer.parseInt(result.attr("recordCount").string()) : 0;
    }

    /**
     * Recursively turns each key of src into a RefBook named by that key. Its "icon", "clsid" and
     * "objtype" must be present, because JsonObject.get returns null for a missing key and
     * getAsString then throws. A "subs" object is read into the children, and without it refbooks
     * is an empty array.
     */
    private void readRefBooks(Gson gson, List<RefBook> dest, JsonObject src) {
        for (Map.Entry<String, JsonElement> refbookJson : src.entrySet()) {
            JsonObject jsonObject = refbookJson.getValue().getAsJsonObject();

            RefBook refBook = new RefBook();
            refBook.setIcon(jsonObject.get("icon").getAsString());

            String clsid = jsonObject.get("clsid").getAsString();
            String objtype = jsonObject.get("objtype").getAsString();

            refBook.setObjtype(objtype);
            refBook.setClsId(clsid);
            refBook.setName(refbookJson.getKey());


            List<RefBook> children = new LinkedList<>();
            if (jsonObject.has("subs")) {
                readRefBooks(gson, children, jsonObject.get("subs").getAsJsonObject());
            }

            refBook.setRefbooks(children.toArray(new RefBook[0]));

            dest.add(refBook);
        }
    }
}
