/*
 * Synchronous GWT RPC contract for document operations, served at "DocumentsService.rpc" relative
 * to the module base URL. GWT builds the client proxy from it, so each method here must have a
 * twin in DocumentsServiceAsync with the same name and parameter types plus a trailing
 * AsyncCallback of this return type. All parameter and return types must be GWT-serializable. Some
 * calls return a bare value or void, while others wrap the value in StimateAsyncResponse.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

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

/**
 * The generated proxy posts to the module base URL plus this path, so the server servlet mapping
 * must match it.
 */
@RemoteServiceRelativePath("DocumentsService.rpc")
public interface DocumentsService extends RemoteService {

    /**
     * An interface field, and therefore public static final. GWT.create would fail in a server
     * JVM, so the field is null there and server code must not use it.
     */
    DocumentsServiceAsync Async = GWT.isClient() ? (DocumentsServiceAsync) GWT.create(DocumentsService.class) : null;

    /**
     * Both the commit and cancel calls take only a section and record ids, with no document config
     * id.
     */
    StimateAsyncResponse<Void> commitUpdates(String sectionId, String[] ids);

    StimateAsyncResponse<Void> cancelUpdates(String sectionId, String[] ids);

    StimateAsyncResponse<Void> editColumnField(String fieldId, String docCfgId, String docId, String masterRecordId, String reference);

    /**
     * A void method pairs with AsyncCallback<Void>, whose success value is null.
     */
    void deleteDocuments(String sectionId, String doccfgid, String[] ids);

    void sortRecords(String sectionId, String doccfgid, String parentId, String sortField);

    /**
     * Returns raw text rather than a RecordSet; DocumentsRecordSetRpcProxy calls it when parentId
     * is null and converts the text with RecordUtils.
     */
    String getEmptyDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo recordSetPageInfo, RecordSetConfig config);

    RecordSet getDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo recordSetPageInfo, RecordSetConfig config);

    RecordSet getValuesByIds(String sectionId, String doccfgid, String parentId, String[] ids);

    /**
     * Returns a RecordSet for a new document under the given parent, before it is stored with
     * putDocument.
     */
    RecordSet prepareDocument(String sectionId, String doccfgid, String parentId);



    ParamMetadata[] getColumnDetails(DocumentContext documentContext, String docId);
    ParamMetadata[] getFiltersMetadata(String sectionId, String objType);

    RecordValue[] getColumnValues(String fieldId, String docCfgId, String docId, String query, boolean multiSelect);

    RecordSet putDocument(String sectionId, String doccfgid, String parentId, RecordSet record);

    /**
     * Unlike putDocument, the result comes wrapped in StimateAsyncResponse, so the caller must
     * unwrap it.
     */
    StimateAsyncResponse<RecordSet> updateDocument(String sectionId, String doccfgid, String parentId, String id, RecordSet record);

    RecordSet getCopy(String sectionId, String doccfgid, String[] ids);

    String getColumnHint(String docCfgId, String documentId, String columnId);

    String getImageHint(final String docCfgId, final String docId, String imageIndex);

    RecordSet getSummary(DocumentContext documentContext, String keys);

    /**
     * DocumentsRecordSetRpcProxy sends tool buttons through StimateCommonRpc, not through this
     * method.
     */
    StimateAsyncResponse<Void> handleToolButton(String sectionId, String doccfgid, String documentId, String[] multiDocumentsId, String buttonId);

    StimateAsyncResponse<String> changeDocumentState(String sectionId, String doccfgid, String documentId, String newState);

    StimateAsyncResponse<String> changeDocumentsState(String sectionId, String doccfgid, String[] documentIds, String newState);

    StimateAsyncResponse<ReportMultiPage> getDocumentForm(RpcRequest request);

    StimateAsyncResponse<String> getDocumentForSign(String docCfgId, String docId, String sectionId);

    DocumentContextMenuStatus getDocumentMenuState(String doccfgid, String documentId, boolean checkState);

    DocumentMetadata getDocumentsMetadata(String sectionId, String objType);

    DocumentDetailMetadata getDocumentDetailMetadata(String sectionId, String objType);

    DocumentState[] getDocumentStates(String doccfgid, String documentId);

    /**
     * Takes an array of requests answered by one DocumentTemplates, while the save call takes a
     * single request.
     */
    DocumentTemplates getDocumentTemplates(final RpcRequest[] requests);

    DocumentTemplates saveDocumentTemplates(RpcRequest requests);

    RecordValueFiltered setDetailValue(DocumentContext documentContext, String paramId, String type, String state, String objRef, String text);

    String getFieldText(DocumentContext documentContext, String fieldName, boolean forEdit, String docId);

    DocumentFilterMetadata getExtendedFiltersMetadata(DocumentContext context);
    void applyFilter(DocumentContext context, DocumentFilter filter);

    StimateAsyncResponse<Void> printDocuments(DocumentsPrintGatewayRequest printRequest);

    public StimateAsyncResponse<Void> attachFiles(final DocumentContext documentContext, String docId, String[] deferredIds);

    DocumentInfo getDocumentInfo(DocumentContext documentContext, String docId);

    DocumentDetailSectionPage handlePage(String type, DocumentContext documentContext);

    DocumentTextDetailValue getDocumentTextDetailValue(DocumentContext documentContext, String fieldName);
}
