/*
 * RPC service for the document screens. It forwards calls to the document, report, common and
 * document-configuration gateways. Most methods first assert a read, update, create or delete
 * permission on the configuration id through ServerSecurity. Record sets returned by getDocuments,
 * getValuesByIds, prepareDocument and putDocument, and metadata from the two metadata methods,
 * pass through DocumentsSecurityConstraints so that columns and values the user may not read are
 * removed. Record sets sent in by putDocument and updateDocument are first stripped of fields the
 * user may not create or update. Calls to the gateway's begin methods return StimateAsyncResponse
 * handles rather than finished results.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.ReportGateway;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.NamedInputStreamContainer;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.doccfg.DocCfgGateway;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentInfo;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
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
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;

@Service
public class DocumentsServiceImpl extends BaseRpcServiceImpl implements DocumentsService {
	private final DocumentsGateway gateway;
	/**
	 * Built in the constructor from the same gateway, so the column lookups used for filtering hit
	 * the gateway that serves the documents.
	 */
	private final DocumentsSecurityConstraints securityConstraints;

	/**
	 * These collaborators are injected by Spring after construction, so the constructor cannot use
	 * them.
	 */
	@Autowired
	private ReportGateway reportGateway;
	@Autowired
	private StimateCommonGateway commonGateway;
	@Autowired
	private DocCfgGateway docCfgGateway;
	@Autowired
	private DeferredFilesManager deferredFilesManager;

	@Autowired
	public DocumentsServiceImpl(DocumentsGateway gateway) {
		this.gateway = gateway;
		// Only the constructor-injected gateway is available here, which is why the constraints
		// helper is built from it.
		this.securityConstraints = new DocumentsSecurityConstraints(gateway);
	}

	@Override
	public StimateAsyncResponse<Void> cancelUpdates(String sectionId, String[] ids) {
		// Starts an asynchronous cancel of pending updates for the given ids.
		return gateway.beginCancelUpdates(sectionId, ids);
	}

	@Override
	public StimateAsyncResponse<String> changeDocumentState(String sectionId, String doccfgid, String documentId,
			String newState) {
		// Changing a document's state is treated as an update of its configuration.
		ServerSecurity.get().assertPermissions(StimatePermissions.update(doccfgid));
		return gateway.beginChangeDocumentState(sectionId, doccfgid, documentId, newState);
	}

	@Override
	public StimateAsyncResponse<String> changeDocumentsState(String sectionId, String doccfgid, String[] documentIds,
			String newState) {
		// A single update check covers the whole array of document ids.
		ServerSecurity.get().assertPermissions(StimatePermissions.update(doccfgid));
		return gateway.beginChangeDocumentsState(sectionId, doccfgid, documentIds, newState);
	}

	@Override
	public StimateAsyncResponse<Void> commitUpdates(String sectionId, String[] ids) {
		// Starts an asynchronous commit of pending updates for the given ids.
		return gateway.beginCommitUpdates(sectionId, ids);
	}

	@Override
	public void deleteDocuments(String sectionId, String doccfgid, String[] ids) {
		// Delete permission is asserted once for the whole batch of ids.
		ServerSecurity.get().assertPermissions(StimatePermissions.delete(doccfgid));
		gateway.deleteDocuments(sectionId, doccfgid, ids);
	}

	@Override
	public StimateAsyncResponse<Void> editColumnField(String fieldId, String docCfgId, String docId,
			String masterRecordId, String reference) {
		// Editing a column value requires update permission on the configuration.
		ServerSecurity.get().assertPermissions(StimatePermissions.update(docCfgId));
		return gateway.beginEditColumnField(fieldId, docCfgId, docId, masterRecordId, reference);
	}

	@Override
	public ParamMetadata[] getColumnDetails(DocumentContext documentContext, String docId) {
		// The configuration id is taken from the document context.
		ServerSecurity.get().assertPermissions(StimatePermissions.read(documentContext.getDocCfgId()));
		return gateway.getColumnDetails(documentContext, docId);
	}

	@Override
	public String getColumnHint(String docCfgId, String documentId, String columnId) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(docCfgId));
		return gateway.getColumnHint(docCfgId, documentId, columnId);
	}

	@Override
	public RecordValue[] getColumnValues(String fieldId, String docCfgId, String docId, String query,
			boolean multiSelect) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(docCfgId));
		return gateway.getColumnValues(fieldId, docCfgId, docId, query, multiSelect);
	}

	@Override
	public RecordSet getCopy(String sectionId, String docCfgId, String[] ids) {
		return gateway.getCopy(sectionId, docCfgId, ids);
	}

	@Override
	public StimateAsyncResponse<ReportMultiPage> getDocumentForm(RpcRequest request) {
		// Uses the report gateway to generate the printable form, not the document gateway.
		return reportGateway.beginGenerateReport(request);
	}

	@Override
	public StimateAsyncResponse<String> getDocumentForSign(String docCfgId, String docId, String sectionId) {
		// Fetching a document for signing needs only read permission.
		ServerSecurity.get().assertPermissions(StimatePermissions.read(docCfgId));
		return gateway.beginGetDocumentForSign(docCfgId, docId, sectionId);
	}

	@Override
	public DocumentContextMenuStatus getDocumentMenuState(String doccfgid, String documentId, boolean checkState) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
		return gateway.getDocumentMenuState(doccfgid, documentId, checkState);
	}

	@Override
	public DocumentState[] getDocumentStates(String doccfgid, String documentId) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
		return gateway.getDocumentStates(doccfgid, documentId);
	}

	@Override
	public RecordSet getDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo pageInfo,
			RecordSetConfig config) {
		// After the read check, the gateway's result is passed to removeInaccessibleValues; a null
		// result stays null.
		ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
		return securityConstraints
			.removeInaccessibleValues(gateway.getDocuments(sectionId, doccfgid, parentId, pageInfo, config), sectionId, doccfgid);
	}

	@Override
	public DocumentMetadata getDocumentsMetadata(String sectionId, String objType) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(objType));
		// applyConstraints trims unreadable columns and their fields, turns off editing where
		// update is not granted, and drops unreadable details.
		return securityConstraints.applyConstraints(gateway.getDocumentsMetadata(sectionId, objType, true));
	}

	@Override
	public DocumentDetailMetadata getDocumentDetailMetadata(String sectionId, String objType) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(objType));
		// The same trimming is applied to detail metadata as to document metadata.
		return securityConstraints.applyConstraints(gateway.getDocumentDetailMetadata(sectionId, objType));
	}

	@Override
	public DocumentTemplates getDocumentTemplates(RpcRequest[] requests) {
		// All requests go to the common gateway in one call, and the result is read as
		// DocumentTemplates.
		return commonGateway.sendCommandsWithResult(DocumentTemplates.class, Arrays.asList(requests),null);
	}

	@Override
	public String getEmptyDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo pageInfo,
			RecordSetConfig config) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
		// The result is a String, so no record-value filtering applies.
		return gateway.getEmptyDocuments(sectionId, doccfgid, parentId, pageInfo, config);
	}

	@Override
	public String getFieldText(DocumentContext documentContext, String fieldName, boolean forEdit, String docId) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(documentContext.getDocCfgId()));
		return gateway.getFieldText(documentContext, fieldName, forEdit, docId);
	}

	@Override
	public ParamMetadata[] getFiltersMetadata(String sectionId, String objType) {
		// Filter parameter metadata is returned as the gateway produces it.
		ServerSecurity.get().assertPermissions(StimatePermissions.read(objType));
		return gateway.getFiltersMetadata(sectionId, objType);
	}

	@Override
	public DocumentFilterMetadata getExtendedFiltersMetadata(DocumentContext documentContext) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(documentContext.getDocCfgId()));
		return gateway.getExtendedFiltersMetadata(documentContext);
	}

	@Override
	public String getImageHint(String docCfgId, String docId, String imageIndex) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(docCfgId));
		return gateway.getImageHint(docCfgId, docId, imageIndex);
	}

	@Override
	public RecordSet getSummary(DocumentContext documentContext, String keys) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(documentContext.getDocCfgId()));
		return gateway.getSummary(documentContext, keys);
	}

	@Override
	public RecordSet getValuesByIds(String sectionId, String doccfgid, String parentId, String[] keys) {
		ServerSecurity.get().assertPermissions(StimatePermissions.read(doccfgid));
		// Records fetched by key are filtered by read permission, like getDocuments.
		return securityConstraints.
			removeInaccessibleValues(gateway.getValuesByIds(sectionId, doccfgid, parentId, keys), sectionId, doccfgid);
	}

	@Override
	public StimateAsyncResponse<Void> handleToolButton(String sectionId, String doccfgid, String documentId,
			String[] multiDocumentsId, String buttonId) {
		return gateway.beginHandleToolButton(sectionId, doccfgid, documentId, multiDocumentsId, buttonId);
	}

	@Override
	public RecordSet prepareDocument(String sectionId, String doccfgid, String parentId) {
		// Preparing a new document needs create permission, yet the prepared set is still filtered
		// by read.
		ServerSecurity.get().assertPermissions(StimatePermissions.create(doccfgid));
		return securityConstraints
			.removeInaccessibleValues(gateway.prepareDocument(sectionId, doccfgid, parentId), sectionId, doccfgid);
	}

	@Override
	public RecordSet putDocument(String sectionId, String doccfgid, String parentId, RecordSet recordSet) {
		// A null recordSet skips the stripping step and is passed to the gateway as is.
		ServerSecurity.get().assertPermissions(StimatePermissions.create(doccfgid));

		// удалить из создаваемых данных поля, которые пользователь не вправе создавать
		if (recordSet!=null)
			securityConstraints.removeNotPermittedValues(recordSet, sectionId, doccfgid, "c");
		// The stored result is filtered by read, so the client gets back only the columns it may
		// see.
		return securityConstraints.removeInaccessibleValues(gateway.putDocument(sectionId, doccfgid, parentId, recordSet), sectionId, doccfgid);
	}

	@Override
	public DocumentTemplates saveDocumentTemplates(RpcRequest request) {
		// A single request is wrapped in a list for the same gateway call that
		// getDocumentTemplates uses.
		return commonGateway.sendCommandsWithResult(DocumentTemplates.class, Collections.singletonList(request), null);
	}

	@Override
	public RecordValueFiltered setDetailValue(DocumentContext documentContext, String paramId, String type, String state,
			String objRef, String text) {
		// Setting a detail value requires update permission on the context's configuration.
		ServerSecurity.get().assertPermissions(StimatePermissions.update(documentContext.getDocCfgId()));
		return gateway.setDetailValue(documentContext, paramId, type, state, objRef, text);
	}

	@Override
	public void sortRecords(String sectionId, String doccfgid, String parentId, String fields) {
		gateway.sortRecords(sectionId, doccfgid, parentId, fields);
	}

	@Override
	public StimateAsyncResponse<RecordSet> updateDocument(String sectionId, String doccfgid, String parentId, String id,
			RecordSet recordSet) {
		// Update permission on the configuration is asserted before any column-level filtering.
		ServerSecurity.get().assertPermissions(StimatePermissions.update(doccfgid));

		// Values of columns without "u" permission are removed in place. A null recordSet makes
		// the helper return null without touching anything, and null then reaches the gateway.
		securityConstraints.removeUnmodifiableValues(recordSet, sectionId, doccfgid);

		// The filtered set is sent, and the update runs asynchronously.
		return gateway.beginUpdateDocument(sectionId, doccfgid, parentId, id, recordSet);
	}

	@Override
	public void applyFilter(DocumentContext documentContext, DocumentFilter filter) {
		gateway.applyFilter(documentContext, filter);
	}

	@Override
	public StimateAsyncResponse<Void> printDocuments(DocumentsPrintGatewayRequest documentsPrintRequest) {
		return gateway.beginPrintDocuments(documentsPrintRequest);
	}

	@Override
	public StimateAsyncResponse<Void> attachFiles(DocumentContext documentContext, String docId, String[] deferredIds) {
		// The array matches deferredIds by position; an empty id array gives an empty array and
		// still reaches the gateway.
		final NamedInputStreamContainer[] files = new NamedInputStreamContainer[deferredIds.length];
		for (int i = 0; i < deferredIds.length; i++) {
			final String deferredId = deferredIds[i];
			try {
				// Each file's content is read completely into memory and wrapped in a
				// ByteArrayInputStream.
				final DeferredFileInfo deferredFileInfo = deferredFilesManager.getDeferredFileInfo(deferredId);
				files[i] = new NamedInputStreamContainer(deferredFileInfo.getName(), new ByteArrayInputStream(
					deferredFilesManager.getContent(deferredId)));
			} catch (DeferredFileNotFoundException | IOException e) {
				// The first missing or unreadable file aborts the whole call with the cause
				// attached, before anything is sent to the gateway.
				throw new RpcException("Ошибка доступа к отложенному файлу", e);
			}
		}
		return gateway.beginAttachFiles(documentContext, docId, files);
	}

	@Override
	public DocumentInfo getDocumentInfo(DocumentContext documentContext, String docId) {
		// Only the section id is taken from the context and passed with the document id.
		return docCfgGateway.getDocumentInfo(docId, documentContext.getSectionId());
	}

	@Override
	public DocumentDetailSectionPage handlePage(String type, DocumentContext documentContext) {
		// Page handling is delegated to the gateway with the page type and context.
		return gateway.handlePage(type, documentContext);
	}

	@Override
	public DocumentTextDetailValue getDocumentTextDetailValue(DocumentContext documentContext, String fieldName) {
		return gateway.getDocumentTextDetailValue(documentContext, fieldName);
	}
}
