/*
 * Asynchronous twin of DocumentsService that GWT pairs with it by method name and parameter types.
 * The order of declarations and the parameter names, such as catalogName here for doccfgid there,
 * do not matter. Each call returns at once and later delivers either the return type from the sync
 * interface or a Throwable to its callback. Code after a call therefore cannot read the result; it
 * must continue inside the callback. A change to one interface must be mirrored in the other, or
 * GWT proxy generation fails.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentInfo;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentContextMenuStatus;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailSectionPage;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.gateway.document.model.DocumentFilterMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentState;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplates;
import ru.ralvotec.abi.gateway.document.model.DocumentTextDetailValue;
import ru.ralvotec.abi.gateway.document.model.DocumentsPrintGatewayRequest;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

public interface DocumentsServiceAsync {
    /**
     * On success the response carries no payload; the caller checks the wrapper returned by the
     * server.
     */
    void cancelUpdates(String sectionId, String[] ids, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void commitUpdates(String sectionId, String[] ids, AsyncCallback<StimateAsyncResponse<Void>> callback);

    /**
     * DocumentsRecordSetRpcProxy.delete maps the Void success to a null RecordSet.
     */
    void deleteDocuments(String sectionId, String catalogName, String[] ids, AsyncCallback<Void> callback);

    /**
     * The callback receives the text that RecordUtils later turns into a RecordSet; it is used
     * only for a null parentId.
     */
    void getEmptyDocuments(String sectionId, String catalogName, String parentId, RecordSetPageInfo recordSetPageInfo, RecordSetConfig config, AsyncCallback<String> callback);

    /**
     * Used by the proxy's get whenever parentId is non-null, including an empty string.
     */
    void getDocuments(String sectionId, String catalogName, String parentId, RecordSetPageInfo recordSetPageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback);

    /**
     * The proxy forwards its current parentId with the ids.
     */
    void getValuesByIds(String sectionId, String catalogName, String parentId, String[] ids, AsyncCallback<RecordSet> callback);

    void putDocument(String sectionId, String catalogName, String parentId, RecordSet record, AsyncCallback<RecordSet> callback);

    /**
     * The callback type must keep the StimateAsyncResponse wrapper, since
     * StimateAsyncResponseCallback reads getResult from it.
     */
    void updateDocument(String sectionId, String catalogName, String parentId, String id, RecordSet record, AsyncCallback<StimateAsyncResponse<RecordSet>> callback);

    void editColumnField(String fieldId, String docCfgId, String docId, String masterRecordId, String reference, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void getColumnDetails(DocumentContext documentContext, String docId, AsyncCallback<ParamMetadata[]> callback);

    void getFiltersMetadata(String sectionId, String objType, AsyncCallback<ParamMetadata[]> callback);

    void getColumnHint(String docCfgId, String documentId, String columnId, AsyncCallback<String> callback);

    void getColumnValues(String fieldId, String docCfgId, String docId, String query, boolean multiSelect, AsyncCallback<RecordValue[]> async);

    void sortRecords(String sectionId, String catalogName, String parentId, String sortField, AsyncCallback<Void> callback);

    /**
     * Copies by source id array; no parent id is sent, so the copy does not depend on the proxy's
     * parentId.
     */
    void getCopy(String sectionId, String catalogName, String[] copySourceId, AsyncCallback<RecordSet> callback);

    void getImageHint(String docCfgId, String docId, String imageIndex, AsyncCallback<String> callback);

    void getSummary(DocumentContext documentContext, String keys, AsyncCallback<RecordSet> asyncCallback);

    /**
     * Same parameters as the sync method; the proxy does not call it.
     */
    void handleToolButton(String sectionId, String doccfgid, String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void changeDocumentState(String sectionId, String doccfgid, String documentId, String newState, AsyncCallback<StimateAsyncResponse<String>> asyncCallback);

    void changeDocumentsState(String sectionId, String doccfgid, String[] documentIds, String newState, AsyncCallback<StimateAsyncResponse<String>> asyncCallback);

    void getDocumentForm(RpcRequest request, AsyncCallback<StimateAsyncResponse<ReportMultiPage>> callback);

    void getDocumentForSign(String docCfgId, String docId, String sectionId, AsyncCallback<StimateAsyncResponse<String>> callback);

    void getDocumentMenuState(String doccfgid, String documentId, boolean checkState, AsyncCallback<DocumentContextMenuStatus> asyncCallback);

    void getDocumentsMetadata(String sectionId, String objType, AsyncCallback<DocumentMetadata> callback);

    void getDocumentDetailMetadata(String sectionId, String objType, AsyncCallback<DocumentDetailMetadata> callback);

    void getDocumentStates(String doccfgid, String documentId, AsyncCallback<DocumentState[]> callback);

    /**
     * The proxy calls this from prepare with its stored parentId.
     */
    void prepareDocument(String sectionId, String doccfgName, String parentId, AsyncCallback<RecordSet> callback);

    /**
     * The requests travel as one batch and come back as a single DocumentTemplates.
     */
    void getDocumentTemplates(RpcRequest[] requests, AsyncCallback<DocumentTemplates> callback);

    void saveDocumentTemplates(RpcRequest requests, AsyncCallback<DocumentTemplates> callback);

    /**
     * Sends a typed value for one parameter and receives a RecordValueFiltered in return.
     */
    void setDetailValue(DocumentContext documentContext, String paramId, String type, String state, String objRef, String text, AsyncCallback<RecordValueFiltered> callback);

    void getFieldText(DocumentContext documentContext, String fieldName, boolean forEdit, String docId,AsyncCallback<String> callback);


    void getExtendedFiltersMetadata(DocumentContext context, AsyncCallback<DocumentFilterMetadata> asyncCallback);
    /**
     * Success carries no value; only failure reports anything back.
     */
    void applyFilter(DocumentContext context, DocumentFilter filter, AsyncCallback<Void> asyncCallback);

    /**
     * The whole print job travels as one DocumentsPrintGatewayRequest.
     */
    void printDocuments(DocumentsPrintGatewayRequest printRequest, AsyncCallback<StimateAsyncResponse<Void>> async);

    /**
     * Attaches the deferred file ids to the given document.
     */
    void attachFiles(final DocumentContext documentContext, String docId, String[] deferredIds,  AsyncCallback<StimateAsyncResponse<Void>> async);

    void getDocumentInfo(DocumentContext documentContext, String docId, AsyncCallback<DocumentInfo> tAsyncCallback);

    void handlePage(String type, DocumentContext documentContext, AsyncCallback<DocumentDetailSectionPage> tAsyncCallback);

    /**
     * Fetches one text field of a document's detail data.
     */
    void getDocumentTextDetailValue(DocumentContext documentContext, String fieldName, AsyncCallback<DocumentTextDetailValue> tAsyncCallback);
}
