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
 * Synchronous contract of the GWT RPC endpoint at the relative path DocumentsService.rpc; each
 * method must keep a matching callback form in DocumentsServiceAsync, or GWT.create fails.
 */
@RemoteServiceRelativePath("DocumentsService.rpc")
public interface DocumentsService extends RemoteService {

    /**
     * Only created in the browser; on the server this constant is null, so server code must not
     * call through it.
     */
    DocumentsServiceAsync Async = GWT.isClient() ? (DocumentsServiceAsync) GWT.create(DocumentsService.class) : null;

    StimateAsyncResponse<Void> commitUpdates(String sectionId, String[] ids);

    StimateAsyncResponse<Void> cancelUpdates(String sectionId, String[] ids);

    StimateAsyncResponse<Void> editColumnField(String sectionId, String doccfgid, String documentId, String fieldName, String value);

    /**
     * Returns nothing on success, so the async counterpart's callback gets a Void result.
     */
    void deleteDocuments(String sectionId, String doccfgid, String[] ids);

    void sortRecords(String sectionId, String doccfgid, String parentId, String sortField);

    /**
     * Returns the empty result as text for the client to parse; getDocuments returns the same kind
     * of data already typed.
     */
    String getEmptyDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo recordSetPageInfo, RecordSetConfig config);

    RecordSet getDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo recordSetPageInfo, RecordSetConfig config);

    RecordSet getValuesByIds(String sectionId, String doccfgid, String parentId, String[] ids);

    RecordSet prepareDocument(String sectionId, String doccfgid, String parentId);



    ParamMetadata[] getColumnDetails(DocumentContext context, String columnId);
    ParamMetadata[] getFiltersMetadata(String sectionId, String doccfgid);

    RecordValue[] getColumnValues(String sectionId, String doccfgid, String parentId, String columnId, boolean autoComplete);

    RecordSet putDocument(String sectionId, String doccfgid, String parentId, RecordSet record);

    /**
     * The only record call wrapped in StimateAsyncResponse, so its callers must unwrap the result
     * themselves.
     */
    StimateAsyncResponse<RecordSet> updateDocument(String sectionId, String doccfgid, String parentId, String id, RecordSet record);

    RecordSet getCopy(String sectionId, String doccfgid, String[] ids);

    String getColumnHint(String sectionId, String doccfgid, String columnId);

    String getImageHint(final String sectionId, final String doccfgName, String fieldName);

    RecordSet getSummary(DocumentContext context, String fieldName);

    StimateAsyncResponse<Void> handleToolButton(String sectionId, String doccfgName, String documentId, String[] multiDocumentsId, String buttonId);

    StimateAsyncResponse<String> changeDocumentState(String sectionId, String doccfgName, String documentId, String StateId);

    StimateAsyncResponse<String> changeDocumentsState(String sectionId, String doccfgName, String[] documentsId, String StateId);

    StimateAsyncResponse<ReportMultiPage> getDocumentForm(RpcRequest request);

    StimateAsyncResponse<String> getDocumentForSign(String sectionId, String doccfgName, String documentId);

    DocumentContextMenuStatus getDocumentMenuState(String sectionId, String doccfgName, boolean isSingleDocument);

    DocumentMetadata getDocumentsMetadata(String sectionId, String doccfgName);

    DocumentDetailMetadata getDocumentDetailMetadata(String sectionId, String doccfgName);

    DocumentState[] getDocumentStates(String sectionId, String doccfgName);

    DocumentTemplates getDocumentTemplates(final RpcRequest[] getRequests);

    DocumentTemplates saveDocumentTemplates(RpcRequest requests);

    RecordValueFiltered setDetailValue(DocumentContext documentContext, String uid, String value, String fieldName, String columnId, String recordId);

    String getFieldText(DocumentContext documentContext, String columnId, boolean Formatted, String recordId);

    DocumentFilterMetadata getExtendedFiltersMetadata(DocumentContext context);
    void applyFilter(DocumentContext context, DocumentFilter filter);

    StimateAsyncResponse<Void> printDocuments(DocumentsPrintGatewayRequest printRequest);

    public StimateAsyncResponse<Void> attachFiles(final DocumentContext context, String guId, String[] fileSerives);

    DocumentInfo getDocumentInfo(DocumentContext context, String recordKey);

    DocumentDetailSectionPage handlePage(String pageId, DocumentContext context);

    DocumentTextDetailValue getDocumentTextDetailValue(DocumentContext context, String filedName);
}
