/*
 * Adapts the generic record-set RPC contract to the documents service. Most calls forward the
 * stored section id, document config id and current parentId to DocumentsServiceAsync. Tool
 * buttons, filter values and fast search instead build an RpcRequest and send it through
 * StimateCommonRpc. Results go to the caller's callback, reshaped where the service type differs:
 * raw text becomes a RecordSet, a Void becomes null, and a wrapped response is unwrapped. parentId
 * is the only mutable state, so setParentId must run before the calls that should target the new
 * parent.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;

public class DocumentsRecordSetRpcProxy implements RecordSetRpc {

    /**
     * Shared by every instance; DocumentsService.Async holds null whenever GWT.isClient() is
     * false, so these calls only work in the browser.
     */
    private final static DocumentsServiceAsync documentsRpc = DocumentsService.Async;

    private final String sectionId;
    private final String doccfgid;
    /**
     * Not final because setParentId replaces it; get, prepare, put, update, getByIds,
     * getFilterValues and fastSearchRecord all read the value current at call time.
     */
    private String parentId;

    public DocumentsRecordSetRpcProxy(String doccfgid, String sectionId, String parentId) {
        this.sectionId = sectionId;
        this.doccfgid = doccfgid;
        this.parentId = parentId;
    }

    @Override
    public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, final AsyncCallback<RecordSet> callback) {
        // Only a null parent takes this branch; an empty string goes to getDocuments, although the
        // filter and search requests treat empty and null alike.
        if (parentId == null) {
            // Without a parent the server returns the empty set as raw text
            documentsRpc.getEmptyDocuments(sectionId, doccfgid, parentId, pageInfo, config, new AsyncCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    callback.onSuccess(RecordUtils.generateRecodSet(result));
                }

                @Override
                public void onFailure(Throwable caught) {
                    // Failures are passed on unchanged, so the caller gets exactly one callback on
                    // either path.
                    callback.onFailure(caught);
                }
            });
        } else {
            documentsRpc.getDocuments(sectionId, doccfgid, parentId, pageInfo, config, callback);
        }

    }

    @Override
    public void delete(String[] ids, AsyncCallback<RecordSet> callback) {
        // The service returns nothing on delete, so success reports a null RecordSet and callers
        // must not expect the remaining records from it.
        documentsRpc.deleteDocuments(sectionId, doccfgid, ids, new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }

            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public void prepare(String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
        documentsRpc.prepareDocument(sectionId, doccfgid, parentId, callback);
    }

    @Override
    public void put(RecordSet recordSet, String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
        // The RecordSet the server sends back goes straight to the caller, with no wrapper to
        // unpack.
        documentsRpc.putDocument(sectionId, doccfgid, parentId, recordSet, callback);
    }

    @Override
    public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {
        // updateDocument answers with a StimateAsyncResponse; StimateAsyncResponseCallback routes
        // it to success or failure, and only getResult() reaches the caller.
        documentsRpc.updateDocument(sectionId, doccfgid, parentId, id, recordSet, new StimateAsyncResponseCallback<RecordSet>() {
            @Override
            protected void success(StimateAsyncResponse<RecordSet> result) {
                callback.onSuccess(result.getResult());
            }

            @Override
            protected void failure(Throwable caught) {
                callback.onFailure(caught);
            }
        });
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {
        documentsRpc.getValuesByIds(sectionId, doccfgid, parentId, ids, callback);
    }

    @Override
    public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback) {
        // The request is built by a protected factory, so a subclass can change its parameters
        // without touching the send path.
        StimateCommonRpc.Async.sendCommandAsync(createHandleToolButtonRequest(documentId, multiDocumentsId, buttonId, sectionId, doccfgid), callback);
    }

    /**
     * The last two parameters are typed Object and shadow the fields; handleToolButton passes the
     * fields through them.
     */
    protected RpcRequest createHandleToolButtonRequest(String documentId, String[] multiDocumentsId, String buttonId, Object sectionId, Object doccfgid) {
        RpcRequest request = new RpcRequest("documents", "HandleToolButton");
        request.addParameter("SectionID", sectionId);
        request.addParameter("DocCfgID", doccfgid);
        request.addParameter("DocID", documentId);
        // The keys are spelled DocCfgID and ID here, but DocCfgId and parentID in the
        // HandleDocument requests below; keep each spelling as it is.
        request.addParameter("ID", buttonId);


        // Selection is sent only for two or more ids: with null or {"7"} only DocID names the
        // target, while {"7","9"} adds both ids as Selection.
        if (multiDocumentsId!= null && multiDocumentsId.length > 1)
        {
            request.addParameter("Selection", multiDocumentsId);
        }
        return request;
    }

    @Override
    public void copy(String[] ids, AsyncCallback<RecordSet> callback) {
        documentsRpc.getCopy(sectionId, doccfgid, ids, callback);
    }

    @Override
    public void getFilterValues(String fieldName, AsyncCallback<RecordValue[]> callback) {

        RpcRequest request = new RpcRequest("documents", "HandleDocument");
        request.addParameter("SectionID", sectionId);
        request.addParameter("DocCfgId", doccfgid);
        // A null or empty parentId sends the integer 0 instead of the string, so both cases look
        // the same to the server.
        request.addParameter("parentID", Strings.isNullOrEmpty(parentId) ? 0 : parentId);
        request.setCommand(new RpcCommand("FilterValues"));
        request.getCommand().addContent("FieldName", fieldName);

        // The reply's "Values" attribute is parsed into the RecordValue array handed to the
        // callback.
        StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Values", callback);
    }

    @Override
    public boolean isFilterSupported() {
        // Always true, which tells callers they may use getFilterValues.
        return true;
    }

    @Override
    public void fastSearchRecord(String fieldname, String text, String selectedRecordKey, AsyncCallback<String> callback) {
        RpcRequest request = new RpcRequest("documents", "HandleDocument");
        request.addParameter("SectionID", sectionId);
        request.addParameter("DocCfgId", doccfgid);
        request.addParameter("parentID", Strings.isNullOrEmpty(parentId) ? 0 : parentId);
        request.setCommand(new RpcCommand("SearchRecord"));
        request.getCommand().addContent("FieldName", fieldname);
        request.getCommand().addContent("Text", text);
        // recordKey is added only when one is given; an empty string is still sent.
        if (selectedRecordKey != null)
            request.getCommand().addContent("recordKey", selectedRecordKey);

        // The callback receives the string in the reply's "Key" attribute.
        StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("Key", request, callback);
    }


}
