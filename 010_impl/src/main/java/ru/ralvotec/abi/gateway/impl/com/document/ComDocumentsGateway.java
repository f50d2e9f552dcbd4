/*
 * Turns document operations into requests for a remote "documents" module and maps the binary
 * responses onto gateway model objects. Each request is built the same way: name/value parameter
 * pairs come first, followed where needed by a "content" object that names a command such as
 * GetRecords, PostRecord or Refresh. Synchronous methods send the request and read the result at
 * once. The begin methods start asynchronous calls, and the matching end methods turn the returned
 * node into a response tagged with the current dispatch session id. Listing documents applies
 * refresh, column filters and sorting before the records are fetched. Metadata loading walks
 * nested detail layouts recursively, through getDocumentDetailMetadata and loadDetailMetadata.
 */
package ru.ralvotec.abi.gateway.impl.com.document;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.NamedInputStreamContainer;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentContextMenuStatus;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailSectionPage;
import ru.ralvotec.abi.gateway.document.model.DocumentFilter;
import ru.ralvotec.abi.gateway.document.model.DocumentFilterMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentState;
import ru.ralvotec.abi.gateway.document.model.DocumentTextDetailValue;
import ru.ralvotec.abi.gateway.document.model.DocumentsPrintGatewayRequest;
import ru.ralvotec.abi.gateway.document.model.FormMetadata;
import ru.ralvotec.abi.gateway.document.model.MenuItemStatus;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.impl.com.util.GuidUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.common.util.Joiners;

/**
 * Операции над документами
 */
@Service
public class ComDocumentsGateway extends DefaultComGateway implements DocumentsGateway {


	/**
	 * Used by cleanRecordSet to log each record it drops because the record has no data.
	 */
	private static final Logger log = LoggerFactory.getLogger(ComDocumentsGateway.class);
	private static final String ATTRIBUTE_ID_NAME_DEFAULT = "ID";

	/**
	 * Changes the status of one document. DocCfgID is taken with toString(), so a null doccfgid
	 * fails with NullPointerException before any request is sent.
	 */
	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<String> beginChangeDocumentState(String sectionId, String doccfgid, String documentId, String newState) {
		return invokeAsyncHandleRequestRaw(DOCUMENTS_MODULE + "~ChangeStatus", "DocCfgID", doccfgid.toString(), "DocID", documentId, "Status",
				newState, "SectionID", sectionId);

	}

	/**
	 * Sends the same ChangeStatus request as the single-document variant, but all ids go in one
	 * comma-joined DocID value.
	 */
	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<String> beginChangeDocumentsState(String sectionId, String doccfgid, String[] documentIds, String newState) {
		// Ids {"5", "7"} are sent as DocID "5,7".
		return invokeAsyncHandleRequestRaw(DOCUMENTS_MODULE + "~ChangeStatus", "DocCfgID", doccfgid.toString(), "DocID", Joiners.onComma().join(documentIds), "Status", newState, "SectionID", sectionId);
	}

	/**
	 * Starts editing a column field of a document. The parameters are collected in a list so that
	 * the optional MasterID pair can be appended last.
	 */
	@Override
	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	public StimateAsyncResponse<Void> beginEditColumnField(String fieldId, String docCfgId, String docId, String masterRecordId, String reference) {
		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(docCfgId);
		requestParams.add("DocID");
		requestParams.add(docId);
		requestParams.add("ID");
		requestParams.add(fieldId);
		requestParams.add("Reference");
		requestParams.add(reference);
		// MasterID is sent only when a master record is given. Both the name and the value are
		// skipped together, so the list stays in strict name/value pairs.
		if (masterRecordId != null) {
			requestParams.add("MasterID");
			requestParams.add(masterRecordId);
		}
		return invokeAsyncHandleRequestRaw(DOCUMENTS_MODULE + "~EditColumnField", requestParams.toArray());
	}

	/**
	 * Requests the image of a document that is to be signed. The bytes come back in
	 * endGetDocumentForSign.
	 */
	@Override
	@DispatchGatewayRequiring
	@StimateAsync
	public StimateAsyncResponse<String> beginGetDocumentForSign(String doccfgid, String documentId, String sectionId) {
		return invokeAsyncHandleRequestRaw(DOCUMENTS_MODULE + "~GetDocSignImage", "DocCfgID", doccfgid, "DocID", documentId, "SectionID", sectionId);
	}

	/**
	 * Decodes the data of the response node into text. When the node carries no data, the response
	 * wraps a null document.
	 */
	@Override
	@DispatchGatewayRequiring
	public StimateAsyncResponse<String> endGetDocumentForSign(Node node, StimateAsyncCallContext ctx) {
		byte[] data = node.getData();
		String document = null;
		if (data != null) {
			try {
				// The bytes are read as windows-1251. If the runtime does not support that
				// charset, the platform default charset is used instead of failing.
				document = new String(data, "windows-1251");
			} catch (UnsupportedEncodingException e) {
				document = new String(data, Charset.defaultCharset());
			}
		}
		return createStimateAsyncResponse(document);
	}

	/**
	 * Triggers a toolbar button on a document. The result is read through
	 * invokeAsyncHandleRequest, not the Raw variant used by most other methods here.
	 */
	@Override
	@DispatchGatewayRequiring
	@StimateAsync
	public StimateAsyncResponse<Void> beginHandleToolButton(String sectionId, String doccfgid, String documentId, String[] multiDocumentsId, String buttonId) {
		List<Object> requestParams = new ArrayList<>();
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("DocID");
		requestParams.add(documentId);
		requestParams.add("ID");
		requestParams.add(buttonId);
		// Selection is sent only when more than one document is selected. For {"3"} only DocID is
		// sent; for {"3", "4"} Selection is "3,4".
		if (multiDocumentsId != null && multiDocumentsId.length > 1) {
			requestParams.add("Selection");
			requestParams.add(Joiner.on(",").join(multiDocumentsId));
		}
		return invokeAsyncHandleRequest(DOCUMENTS_MODULE + "~HandleToolButton", requestParams.toArray());
	}

	/**
	 * Posts changes to an existing record asynchronously. The updated record set is read back in
	 * endUpdateDocument.
	 */
	@Override
	@DispatchGatewayRequiring
	@StimateAsync
	public StimateAsyncResponse<RecordSet> beginUpdateDocument(String sectionId, String doccfgid, String parentId, String id, RecordSet recordSet) {
		// sectionId and doccfgid must not be null. Guava's checkNotNull throws
		// NullPointerException before any request is built.
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		requestParams.add("ParentID");
		// A missing parent is sent as the number 0 rather than being left out. getAllDocuments and
		// getValuesByIds omit ParentID instead.
		requestParams.add(parentId == null ? 0 : parentId);

		JsonObject content = new JsonObject();
		content.add("command", new JsonPrimitive("PostRecord"));
		content.add("Recordkey", new JsonPrimitive(id));
		// The record set goes through RecordUtils.removeId before gson turns it into a JSON tree.
		// The record is addressed by the Recordkey value.
		content.add("recordSet", gson.toJsonTree(RecordUtils.removeId(recordSet)));

		requestParams.add("content");
		requestParams.add(content);

		// The section and configuration ids are passed to the async call as its context map,
		// alongside the request parameters.
		Map<String, String> asyncCtx = new HashMap<>();
		asyncCtx.put("sectionId", sectionId);
		asyncCtx.put("docCfgId", doccfgid);

		return invokeAsyncHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", asyncCtx, requestParams.toArray());
	}

	/**
	 * Deletes the documents one request at a time. The request carries a single content object
	 * holding a DeleteRecord command for one key.
	 */
	@Override
	@DispatchGatewayRequiring
	public void deleteDocuments(String sectionId, String doccfgid, String[] ids) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		requestParams.add("content");

		// An empty ids array sends nothing, and a null array throws NullPointerException. If a
		// request fails partway, the documents before it are already deleted.
		for (String id : ids) {
			JsonObject content = new JsonObject();
			content.add("command", new JsonPrimitive("DeleteRecord"));
			content.add("RecordKey", new JsonPrimitive(id));
			requestParams.add(content);
			// After each send the last element, the content object, is removed. This brings the
			// list back to its prefix ending with the "content" name, ready for the next id.
			invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams.toArray());
			requestParams.remove(requestParams.size() - 1);
		}

	}

	/**
	 * Ignores the response text. The response has no payload and carries only the current dispatch
	 * session id.
	 */
	@Override
	@SuppressWarnings("unused")
	@DispatchGatewayRequiring
	public StimateAsyncResponse<Void> endHandleToolButton(String response) {
		return new StimateAsyncResponse<>(null, getDispatchClient().getDispatchSession().getId());
	}

	/**
	 * Reads the "recordSet" object from the result of the HandleDocument reply and maps it to
	 * RecordSet.
	 */
	@Override
	@DispatchGatewayRequiring
	public StimateAsyncResponse<RecordSet> endUpdateDocument(Node node, StimateAsyncCallContext ctx) {
		return new StimateAsyncResponse<RecordSet>(StimateBinaryResponseReader.read(node).result().object("recordSet").to(RecordSet.class), getDispatchClient().getDispatchSession().getId());
	}

	/**
	 * Returns the column detail parameters for a document.
	 */
	@Override
	@DispatchGatewayRequiring
	public ParamMetadata[] getColumnDetails(DocumentContext documentContext, String docId) {
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetColumnDetails",
				"DocCfgID", documentContext.getDocCfgId(),
				"ParentID", docId).readBinary().result();
		// When the reply has no items array, an empty array is returned rather than null, so
		// callers can iterate the result directly.
		if (result.array("items").exists())
			return result.array("items").to(ParamMetadata[].class);
		else
			return new ParamMetadata[0];
	}

	/**
	 * Returns the hint text for a column of a document, or null when the reply has no text
	 * attribute.
	 */
	@Override
	@DispatchGatewayRequiring
	public String getColumnHint(String docCfgId, String documentId, String columnId) {
		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(docCfgId);
		requestParams.add("DocID");
		requestParams.add(documentId);
		requestParams.add("ID");
		requestParams.add(columnId);
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetColumnHint", requestParams.toArray()).readBinary().result();
		return result.hasAttr("text") ? result.attr("text").string() : null;
	}

	/**
	 * Builds the list of choices for a column field from the raw attributes of the reply's items
	 * object.
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordValue[] getColumnValues(String fieldId, String docCfgId, String docId, String query, boolean multiSelect) {
		// The capacity of 6 fits the three name/value pairs added below.
		List<Object> requestParams = new ArrayList<>(6);
		requestParams.add("DocCfgID");
		requestParams.add(docCfgId);
		requestParams.add("DocID");
		requestParams.add(docId);
		requestParams.add("ID");
		requestParams.add(fieldId);
		List<RecordValue> rvs = new ArrayList<>(0);
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetColumnValues", requestParams.toArray()).readBinary().result();

		if (result.object("items").exists()) {
			// Each raw attribute becomes one value. The Long attribute value, as a string, is the
			// first constructor argument, and the attribute name is the second. If items is
			// absent, the list stays empty.
			for (Map.Entry<String, Long> e : result.object("items").getNode().getRawAttributes()) {
				rvs.add(new RecordValue(e.getValue().toString(),
						e.getKey()
				));
			}
		}

		RecordValue[] values = rvs.toArray(new RecordValue[0]);
		// Multi-select lists get POW2 keys and single-select lists get INC keys. The KeyType is
		// passed to RecordValueArrayMapperUtils.makeUniqueKeys along with the flag.
		RecordValueArrayMapperUtils.makeUniqueKeys(values, multiSelect ? RecordValueArrayMapperUtils.KeyType.POW2 : RecordValueArrayMapperUtils.KeyType.INC, multiSelect);

		// Only single-select results are filtered by the query. In multi-select mode the query is
		// ignored and every value is returned.
		return multiSelect ? values : RecordValueArrayMapperUtils.filter(values, query);
	}

	/**
	 * Copies the documents on the server, refreshes each copy, then reloads the copies. Three
	 * kinds of request are sent in that order.
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordSet getCopy(String sectionId, String docCfgId, String[] ids) {
		StimateResponse response = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~CreateRecordCopy", "DocCfgId", docCfgId, "SectionId", sectionId, "ID", Joiner.on(",").join(ids));
		// The reply lists the new ids in one comma-separated ID attribute; "12,13" becomes {"12",
		// "13"}. A reply without that attribute cannot be split here.
		String[] newIds = response.readBinary().result().attr("ID").string().split(",");
		RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "HandleDocument");
		request.addParameter("DocCfgId", docCfgId)
				.addParameter("SectionId", sectionId);
		request.setCommand(new RpcCommand("Refresh"));
		// One Refresh command is sent per new id. The same request and command object is reused,
		// with a Key of "^" plus the id added each time.
		for (String id : newIds) {
			request.getCommand().addContent("Key", "^" + id);
			sendCommandInternal(request);
		}

		// The copies are read back with no parent id, so only the section, the configuration and
		// the new keys select them.
		return getValuesByIds(sectionId, docCfgId, null, newIds);
	}

	/**
	 * Builds the context-menu state for a document. The status list costs a second request, so it
	 * is fetched only when checkState is set.
	 */
	@DispatchGatewayRequiring
	@Override
	public DocumentContextMenuStatus getDocumentMenuState(String doccfgid, String documentId, boolean checkState) {
		DocumentContextMenuStatus documentContextMenuStatus = new DocumentContextMenuStatus();
		if (checkState) {
			documentContextMenuStatus.setStates(getDocumentStates(doccfgid, documentId));
		}
		documentContextMenuStatus.setMenuItemStatuses(invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetMenuState", "DocCfgID", doccfgid.toString(), "DocID", documentId)
				.readBinary().result().to(MenuItemStatus[].class));
		return documentContextMenuStatus;
	}

	/**
	 * Lists the statuses the document can be moved to, mapped straight from the reply's result.
	 */
	@DispatchGatewayRequiring
	@Override
	public DocumentState[] getDocumentStates(String doccfgid, String documentId) {
		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetStatusList", "DocCfgID", doccfgid.toString(), "DocID", documentId)
				.readBinary().result().to(DocumentState[].class);
	}

	/**
	 * Fetches one page of full records through getDocumentsInternal, with keysOnly off. Records
	 * without data are dropped by cleanRecordSet.
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordSet getDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo pageInfo, RecordSetConfig config) {
		return cleanRecordSet(getDocumentsInternal(sectionId, doccfgid, parentId, pageInfo, false, config).readBinary().result().object("recordSet").to(RecordSet.class));
	}

	/**
	 * Fetches every record with GetAllRecords, without paging. ParentID is sent only when it is
	 * not null, so an empty string is still sent.
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordSet getAllDocuments(String sectionId, String doccfgid, String parentId) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);
		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		if (parentId != null) {
			requestParams.add("ParentID");
			requestParams.add(parentId);
		}
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetAllRecords", requestParams.toArray()).readBinary().result();
		return cleanRecordSet(result.object("recordSet").to(RecordSet.class));
	}

	/**
	 * Assembles document metadata from the layout reply plus a separate GetFields request. The
	 * details are loaded only when asked for and when the layout lists them.
	 */
	@Override
	@DispatchGatewayRequiring
	public DocumentMetadata getDocumentsMetadata(String sectionId, String objType, boolean withDetails) {
		StimateBinaryResponseObject result = getDocumentLayout(sectionId, objType).readBinary().result();
		// The same result object is mapped twice: once as DocumentMetadata and once as
		// GridMetadata. Each mapping picks up its own attributes.
		DocumentMetadata documentMetadata = result.to(DocumentMetadata.class);
		if (result.hasAttr("Name")) {
			documentMetadata.setCaption(result.attr("Name").string());
		}
		documentMetadata.setObjType(objType);

		GridMetadata grid = result.to(GridMetadata.class);
		documentMetadata.setGrid(grid);
		if (!Lists.isNullOrEmpty(grid.getColumns())) {
			// The loop does not stop at the first match. If several columns are tree columns, the
			// last one becomes the tree column.
			for (ColumnMetadata cmt : grid.getColumns()) {
				if (cmt.isTreeColumn()) {
					grid.setTree(true);
					grid.setTreeColumn(cmt.getFieldName());
				}
			}
		}

		// The saved filter is read only when search items exist. A filter object without
		// params/items is ignored.
		if (result.array("params/items").exists()) {
			documentMetadata.setSearch(result.array("params/items").to(ParamMetadata[].class));
			if (result.object("params/filter").exists()) {
				documentMetadata.setFilter(result.object("params/filter").to(DocumentFilter.class));
			}
		}

		// get from fields
		FieldMetadata[] fields = getFields(objType, sectionId);
		// Here objType is passed as the configuration id of GetFields. The field names derived
		// from it then choose the record fields of the grid.
		documentMetadata.setFieldsMetadata(fields);
		documentMetadata.setFields(RecordUtils.getRecordFields(documentMetadata.getGrid(), getFieldNames(fields)));

		if (withDetails && result.array("details").exists()) {
			// Details are built recursively. Each detail that has no textField loads its own
			// layout, fields and nested details.
			documentMetadata.setDetails(getDocumentDetailMetadata(documentMetadata, result.array("details"), sectionId));
		}

		if (result.array("tools/buttons").exists()) {
			documentMetadata.setToolButtons(result.array("tools/buttons").to(BaseToolMetadata[].class));
		}

		if (result.array("forms").exists()) {
			documentMetadata.setForms(result.array("forms").to(FormMetadata[].class));
		}

		if (result.array("tools/menu").exists()) {
			documentMetadata.setMenuMetadata(result.array("tools/menu").to(BaseToolMetadata[].class));
		}
		return documentMetadata;
	}

	/**
	 * Builds the metadata of a single detail section from its layout, without a parent document.
	 */
	@Override
	@DispatchGatewayRequiring
	public DocumentDetailMetadata getDocumentDetailMetadata(String sectionId, String objType) {
		DocumentDetailMetadata detailMetadata = new DocumentDetailMetadata();
		detailMetadata.setObjType(objType);
		loadDetailMetadata(sectionId, detailMetadata);
		return detailMetadata;
	}

	/**
	 * Runs the same listing path as getDocuments, but with keysOnly set, so the GetKeys command is
	 * sent. Returns the keys string, or null when the reply has none.
	 */
	@Override
	@DispatchGatewayRequiring
	public String getEmptyDocuments(String sectionId, String doccfgid, String parentId, RecordSetPageInfo pageInfo, RecordSetConfig config) {
		StimateBinaryResponseObject result = getDocumentsInternal(sectionId, doccfgid, parentId, pageInfo, true, config).readBinary().result();
		return result.hasAttr("keys") ? result.attr("keys").string() : null;
	}

	/**
	 * Asks for a field's text through the GetFieldText command. The text is returned only when the
	 * reply's result attribute is exactly "1"; any other reply gives null.
	 */
	@Override
	@DispatchGatewayRequiring
	public String getFieldText(DocumentContext documentContext, String fieldName, boolean forEdit, String docId) {
		RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "HandleDocument");
		request.addParameter("DocCfgID", documentContext.getDocCfgId())
				.addParameter("SectionId", documentContext.getSectionId())
				.addParameter("ParentId", documentContext.getParentId());
		request.setCommand(new RpcCommand("GetFieldText"));
		request.getCommand().addContent("FieldName", fieldName)
				.addContent("ForEdit", forEdit)
				.addContent("recordKey", docId);
		StimateBinaryResponseObject result = sendCommandInternal(request).readBinary().result();
		if (result.hasAttr("result") && "1".equals(result.attr("result").string())) {
			return result.hasAttr("text") ? result.attr("text").string() : null;
		} else {
			return null;
		}
	}

	/**
	 * Returns the query parameters of a configuration. Unlike getColumnDetails, it assumes the
	 * items array is present.
	 */
	@Override
	@DispatchGatewayRequiring
	public ParamMetadata[] getFiltersMetadata(String sectionId, String objType) {
		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetQueryParams", "SectionId", sectionId, "DocCfgID", objType).readBinary().result().array("items")
				.to(ParamMetadata[].class);
	}

	/**
	 * Same GetQueryParams request, also keeping the saved filter when the reply has one. Without
	 * it the filter stays unset.
	 */
	@Override
	@DispatchGatewayRequiring
	public DocumentFilterMetadata getExtendedFiltersMetadata(DocumentContext documentContext) {
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetQueryParams", 
				"SectionId", documentContext.getSectionId(), "DocCfgID", documentContext.getDocCfgId()).readBinary().result();
		DocumentFilterMetadata filterMetadata = new DocumentFilterMetadata();
		filterMetadata.setParams(result.array("items").to(ParamMetadata[].class));
		if (result.object("filter").exists()) {
			filterMetadata.setFilter(result.object("filter").to(DocumentFilter.class));
		}
		return filterMetadata;
	}

	/**
	 * Reads the columns array of the GetGridColumns reply.
	 */
	@Override
	@DispatchGatewayRequiring
	public ColumnMetadata[] getGridColumns(String docCfgId) {
		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetGridColumns", "DocCfgId", docCfgId).readBinary().result()
				.array("columns").to(ColumnMetadata[].class);
	}

	/**
	 * Returns the hint for an image index of a document, or null when the reply has no text
	 * attribute.
	 */
	@Override
	@DispatchGatewayRequiring
	public String getImageHint(String docCfgId, String documentId, String imgIndex) {
		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(docCfgId);
		requestParams.add("DocID");
		requestParams.add(documentId);
		requestParams.add("ImageIndex");
		requestParams.add(imgIndex);
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetImageHint", requestParams.toArray()).readBinary().result();
		return result.hasAttr("text") ? result.attr("text").string() : null;
	}

	/**
	 * Builds a one-column record set of document titles from the attributes of the GetDocTitles
	 * reply.
	 */
	@Override
	@DispatchGatewayRequiring
	@SuppressWarnings("Duplicates")
	public RecordSet getSummary(DocumentContext documentContext, String documentKeys) {
		Preconditions.checkNotNull(documentContext);
		Preconditions.checkNotNull(documentContext.getDocCfgId());
		// The message explains the rule: without keys GetDocTitles returns an empty reply.
		Preconditions.checkNotNull(documentKeys, "Ключи документов должны быть заданы, иначе getTitles возвращает пустой ответ");

		StimateBinaryResponseObject items = invokeHandleRequestRaw(
				DOCUMENTS_MODULE + "~GetDocTitles",
				StimateRequestParamsBuilder.newBuilder()
						.param("docCfgID", documentContext.getDocCfgId())
						.param("keys", documentKeys)
						.buildArray())
				.readBinary().result().object("Items");

		// The empty set with a single "ID" attribute is also what callers get when the reply has
		// no Items object.
		RecordSet result = new RecordSet();
		result.setRecords(new Record[]{});
		result.setAttributes(new String[]{"ID"});
		if (!items.exists()) return result;

		// Each attribute becomes one record. The attribute name is the title, and the value is a
		// RecordValue of "" and the numeric value as text.
		Record[] records = items.getNode().getRawAttributes().stream().map(e -> {
			Record record = new Record();
			record.setData(new RecordValue[]{new RecordValue("", e.getValue().toString())});
			record.setTitle(e.getKey());
			return record;
		}).toArray(Record[]::new);

		result.setRecords(records);
		return result;
	}

	/**
	 * Fetches specific records by key with a GetRecords command. For keys {"1", "2"} the content
	 * carries keys "1,2".
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordSet getValuesByIds(String sectionId, String doccfgid, String parentId, String[] keys) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		if (parentId != null) {
			requestParams.add("ParentID");
			requestParams.add(parentId);
		}

		JsonObject content = new JsonObject();
		content.add("command", new JsonPrimitive("GetRecords"));
		content.add("keys", new JsonPrimitive(Joiner.on(",").join(keys)));

		requestParams.add("content");
		requestParams.add(content);

		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams.toArray()).readBinary().result();
		return cleanRecordSet(result.object("recordSet").to(RecordSet.class));
	}

	/**
	 * Asks the server to create a new, unsaved record and returns the record set it prepares.
	 * ParentID is sent only when parentId is neither null nor empty.
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordSet prepareDocument(String sectionId, String doccfgid, String parentId) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		if (!Strings.isNullOrEmpty(parentId)) {
			requestParams.add("ParentID");
			requestParams.add(parentId);
		}

		requestParams.add("content");
		JsonObject content = new JsonObject();
		content.add("command", new JsonPrimitive("CreateRecord"));
		requestParams.add(content);

		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams).readBinary().result();
		return result.object("recordSet").to(RecordSet.class);
	}

	/**
	 * Saves a new document with newRecord "1".
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordSet putDocument(String sectionId, String doccfgid, String parentId, RecordSet recordSet) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		// A null or empty record set costs an extra CreateRecord round trip. The server-prepared
		// record set is then posted instead.
		if (recordSet == null || recordSet.getRecords() == null || recordSet.getRecords().length == 0) {
			recordSet = prepareDocument(sectionId, doccfgid, parentId);
		}

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		if (!Strings.isNullOrEmpty(parentId)) {
			requestParams.add("ParentID");
			requestParams.add(parentId);
		}

		requestParams.add("content");

		JsonObject content = new JsonObject();
		content.add("command", new JsonPrimitive("PostRecord"));
		content.add("newRecord", new JsonPrimitive("1"));
		content.add("recordSet", gson.toJsonTree(recordSet));

		requestParams.add(content);
		StimateBinaryResponseObject result = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams).readBinary().result();
		return result.object("recordSet").to(RecordSet.class);
	}

	/**
	 * Sends one SetDetailValue request and maps its result to RecordValueFiltered. The paramId
	 * argument goes out as the DocId parameter.
	 */
	@Override
	@DispatchGatewayRequiring
	public RecordValueFiltered setDetailValue(DocumentContext documentContext, String paramId, String type, String state, String objRef, String text) {
		RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "SetDetailValue");
		request.addParameter("DocCfgID", documentContext.getDocCfgId());
		request.addParameter("SectionId", documentContext.getSectionId());
		request.addParameter("ParentId", documentContext.getParentId());
		request.addParameter("DocId", paramId);
		request.addParameter("Type", type);
		request.addParameter("State", state);
		request.addParameter("ObjRef", objRef);
		request.addParameter("Text", text);
		return sendCommandsWithResultInternal(RecordValueFiltered.class, Collections.singletonList(request), null);
	}

	/**
	 * Sets the server-side sort order of the records for a configuration. It is also called from
	 * getDocumentsInternal before records are fetched.
	 */
	@Override
	@DispatchGatewayRequiring
	public void sortRecords(String sectionId, String doccfgid, String parentId, String fields) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		if (parentId != null) {
			requestParams.add("ParentID");
			requestParams.add(parentId);
		}

		JsonObject content = new JsonObject();
		// Fields is added only when it is non-empty. Otherwise the SortRecords command is sent
		// without fields.
		if (!Strings.isNullOrEmpty(fields)) {
			content.add("Fields", new JsonPrimitive(fields));
		}
		content.add("command", new JsonPrimitive("SortRecords"));
		requestParams.add("content");
		requestParams.add(content);

		invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams.toArray());
	}

	/**
	 * Changes the given record set in place and returns the same instance. A null set, or one with
	 * no records, is returned unchanged. For three records where one has null or empty data, two
	 * remain.
	 */
	private RecordSet cleanRecordSet(RecordSet recordSet) {
		//удаление пустых записей
		if (recordSet != null && recordSet.getRecords() != null && recordSet.getRecords().length != 0) {
			List<Record> records = new ArrayList<>();
			for (Record record : recordSet.getRecords()) {
				if (record.getData() != null && record.getData().length != 0) {
					records.add(record);
				} else {
					log.debug("Была получена пустая запись");
				}
			}
			recordSet.setRecords(records.toArray(new Record[0]));
		}
		return recordSet;
	}

	/**
	 * Turns the detail items of a layout into metadata. The parent's field names are needed to
	 * find HTML companion fields. Returns null, not an empty array, when every item is hidden or
	 * the array is empty.
	 */
	private DocumentDetailMetadata[] getDocumentDetailMetadata(BaseTableMetadata<?> parentMetadata,
															   StimateBinaryResponseArray items,
															   String sectionId) {

		List<DocumentDetailMetadata> detailsMetadata = new ArrayList<>();
		for (StimateBinaryResponseObject item : items) {
			// Any hidden attribute skips the item, whatever its value.
			if (item.hasAttr("hidden")) continue;

			DocumentDetailMetadata detailMetadata = new DocumentDetailMetadata();
			detailMetadata.setObjType(item.attr("docCfgId").string());
			detailMetadata.setCaption(item.attr("name").string());
			detailMetadata.setTextField(item.attr("textField").string());
			// Details without a textField are grid details and need their own layout. This
			// recurses through loadDetailMetadata, as deep as the layouts nest.
			if (!item.hasAttr("textField")) {
				loadDetailMetadata(sectionId, detailMetadata);
			} else {
				String textField = detailMetadata.getTextField();
				// A GUID textField is stored as the section GUID. Any other name looks for a
				// parent field named the same plus "_html", ignoring case: "Note" matches
				// "NOTE_HTML".
				if (GuidUtils.isGuid(textField)) {
					detailMetadata.setSectionGuid(textField);
				} else {
					String htmlTextField = Lists.findFirst(parentMetadata.getFields(), field -> field.equalsIgnoreCase(textField + "_html"));
					detailMetadata.setHtmlTextField(htmlTextField);
				}
			}
			detailsMetadata.add(detailMetadata);
		}
		return detailsMetadata.size() > 0 ? detailsMetadata.toArray(new DocumentDetailMetadata[0]) : null;
	}

	/**
	 * Fetches the layout of a configuration. The metadata methods read tools, forms, details and
	 * grid columns from it.
	 */
	private StimateResponse getDocumentLayout(String sectionId, String doccfgid) {
		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~GetDocumentLayout", "DocCfgId", doccfgid, "SectionId", sectionId);
	}

	/**
	 * Prepares the server-side record list and then requests it. When config is given, refresh,
	 * column filters and sorting are sent first, in that order, so the final fetch sees their
	 * effect.
	 */
	private StimateResponse getDocumentsInternal(String sectionId, String doccfgid, String parentId,
												 RecordSetPageInfo pageInfo, boolean keysOnly,
												 RecordSetConfig config) {
		Preconditions.checkNotNull(sectionId);
		Preconditions.checkNotNull(doccfgid);

		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(doccfgid);
		requestParams.add("SectionID");
		requestParams.add(sectionId);
		if (parentId != null) {
			requestParams.add("ParentID");
			requestParams.add(parentId);
		}

		// The "content" name is added once. Each command object is appended after it and, for the
		// refresh, removed again, so the list ends with a single content value when it is sent.
		requestParams.add("content");

		if (config != null) {
			if (config.isCallRefresh()) {
				JsonObject content = new JsonObject();
				content.add("command", new JsonPrimitive("Refresh"));
				if (!Strings.isNullOrEmpty(config.getForceKey())) {
					// With a force key, the Refresh carries Key "^" plus that key, the same form
					// getCopy uses.
					content.add("Key", new JsonPrimitive("^" + config.getForceKey()));
				}
				requestParams.add(content);
				invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams.toArray());
				requestParams.remove(requestParams.size() - 1);
			}
			if (config.getColumnFilters() != null) {
				RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "HandleDocument");
				request.addParameter("SectionID", sectionId);
				request.addParameter("DocCfgId", doccfgid);
				// The filter request sends parentID as 0 when parentId is null or empty, unlike
				// the ParentID pair above, which is only skipped when null.
				request.addParameter("parentID", Strings.isNullOrEmpty(parentId) ? 0 : parentId);
				request.setCommand(new RpcCommand("ApplyFilter"));
				// The column filters are copied into a new HashMap before being added as the
				// Fields content.
				request.getCommand().addContent("Fields", new HashMap<>(config.getColumnFilters()));
				sendCommandInternal(request);
			}
			if (config.getSortFields() != null) {
				sortRecords(sectionId, doccfgid, parentId, config.getSortFields());
			}
		}


		JsonObject content = new JsonObject();
		if (keysOnly) {
			content.add("command", new JsonPrimitive("GetKeys"));
		} else {
			content.add("command", new JsonPrimitive("GetRecords"));
		}
		// Each paging value is sent only when it is set. An offset of 40 with a limit of 20 sends
		// first 40 and count 20.
		if (pageInfo != null) {
			if (pageInfo.getOffset() != null) {
				content.add("first", new JsonPrimitive(pageInfo.getOffset()));
			}
			if (pageInfo.getLimit() != null) {
				content.add("count", new JsonPrimitive(pageInfo.getLimit()));
			}
			if (pageInfo.getNode() != null) {
				content.add("node", new JsonPrimitive(pageInfo.getNode()));
			}
			if (pageInfo.getDepth() != null) {
				content.add("depth", new JsonPrimitive(pageInfo.getDepth()));
			}
		}
		requestParams.add(content);
		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams.toArray());
	}

	/**
	 * Collects the names of the fields in order. A null array gives an empty array.
	 */
	private String[] getFieldNames(FieldMetadata[] fields) {
		if (fields == null) return new String[0];
		String[] fieldNames = new String[fields.length];

		for (int i = 0; i < fields.length; i++) {
			fieldNames[i] = fields[i].getName();
		}
		return fieldNames;
	}

	/**
	 * Sends a GetFields command and reads the fields array of the reply. The metadata methods use
	 * it to fill in field lists.
	 */
	private FieldMetadata[] getFields(String docCfgId, String sectionId) {
		List<Object> requestParams = new ArrayList<>();
		requestParams.add("DocCfgID");
		requestParams.add(docCfgId);
		requestParams.add("SectionID");
		requestParams.add(sectionId);

		JsonObject content = new JsonObject();
		content.add("command", new JsonPrimitive("GetFields"));

		requestParams.add("content");
		requestParams.add(content);

		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandleDocument", requestParams).readBinary().result()
				.array("fields").to(FieldMetadata[].class);
	}

	/**
	 * Sends a CommitUpdates request for each configuration id. The same request object gets a
	 * DocCfgID parameter on each pass.
	 */
	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<Void> beginCommitUpdates(String sectionId, String[] ids) {
		RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "HandleDocument")
				.addParameter("SectionID", sectionId)
				.setCommand(new RpcCommand("CommitUpdates"));
		StimateAsyncResponse<Void> result = createStimateAsyncResponse(null);
		for (String id : ids) {
			request.addParameter("DocCfgID", id);
			// Only the async response of the last request is returned. An empty ids array sends
			// nothing and returns a response with no payload.
			result = sendCommandInternalAsync(request, null);
		}
		return result;
	}

	/**
	 * Mirrors beginCommitUpdates, but with the CancelUpdates command. The same rules apply to the
	 * last response and to empty ids.
	 */
	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<Void> beginCancelUpdates(String sectionId, String[] ids) {
		RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "HandleDocument")
				.addParameter("SectionID", sectionId)
				.setCommand(new RpcCommand("CancelUpdates"));
		StimateAsyncResponse<Void> result = createStimateAsyncResponse(null);
		for (String id : ids) {
			request.addParameter("DocCfgID", id);
			result = sendCommandInternalAsync(request, null);
		}
		return result;
	}

	/**
	 * Sends the filter, as a gson JSON tree, in an ApplyFilter command to the ApplyFilter method
	 * of the module.
	 */
	@DispatchGatewayRequiring
	@Override
	public void applyFilter(DocumentContext documentContext, DocumentFilter filter) {
		RpcRequest request = new RpcRequest(DOCUMENTS_MODULE, "ApplyFilter")
				.addParameter("SectionID", documentContext.getSectionId())
				.addParameter("DocCfgId", documentContext.getDocCfgId())
				.setCommand(new RpcCommand("ApplyFilter")
						.addContent("filter", gson.toJsonTree(filter)));
		sendCommandInternal(request);
	}

	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<Void> beginPrintDocuments(DocumentsPrintGatewayRequest documentsPrintRequest) {
		// The Result node holds the comma-joined document ids as its content. It has one Field
		// child per printed column, carrying that column's header, width and field name as
		// attributes.
		Node node = new Node("Result");
		node.setContent(Joiners.onComma().join(documentsPrintRequest.getDocumentsIds()));
		for (DocumentsPrintGatewayRequest.DocumentPrintColumnInfo columnConfig : documentsPrintRequest.getColumns()) {
			Node fieldNode = new Node("Field");
			node.addNode(fieldNode);
			fieldNode.addAttribute("Заголовок", columnConfig.getHeader());
			fieldNode.addAttribute("Ширина", String.valueOf(columnConfig.getWidth()));
			fieldNode.addAttribute("ИмяПоля", columnConfig.getFieldName());
		}
		// The print job goes through HandleToolButton with button ID "-17" and the built node, not
		// through a print-specific method.
		return invokeAsyncHandleRequestRaw(
				DOCUMENTS_MODULE + "~HandleToolButton",
				StimateRequestParamsBuilder.newBuilder()
						.param("DocCfgID", documentsPrintRequest.getDocCfgId())
						.param("ID", "-17")
						.node(node)
						.buildArray());
	}

	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<Void> beginAttachFiles(DocumentContext documentContext, String docId, NamedInputStreamContainer[] files) {
		// Every file is read fully into memory and attached as data of a File node under Files.
		// The request is sent only after all files are read.
		Node node = new Node();
		Node filesNode = new Node("Files");
		node.addNode(filesNode);
		for (NamedInputStreamContainer inputStreamContainer : files) {
			Node file = new Node("File");
			file.addAttribute("Name", inputStreamContainer.getName());
			try {
				file.setData(IOUtils.toByteArray(inputStreamContainer.getInputStream()));
			} catch (IOException e) {
				// A read failure is wrapped in GatewayException. No request is sent for any of the
				// files.
				throw new GatewayException(
						"Ошибка при чтении содержимого выгружаемого файла", e);
			}
			filesNode.addNode(file);
		}
		return invokeAsyncHandleRequestRaw(
				DOCUMENTS_MODULE + "~AttachFiles",
				StimateRequestParamsBuilder.newBuilder()
						.documentContext(documentContext)
						.param("DocId", docId)
						.param("MasterID", documentContext.getParentId())
						.node(node)
						.buildArray());
	}

	/**
	 * Runs a HandlePage request of the given type. SectionID and DocID are added only when they
	 * are not empty.
	 */
	@DispatchGatewayRequiring
	@Override
	public DocumentDetailSectionPage handlePage(String type, DocumentContext sectionContext) {
		return invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandlePage",
				StimateRequestParamsBuilder.newBuilder(gson)
						.param("Type", type)
						.param("DocCfgID", sectionContext.getDocCfgId())
						.ifNotEmptyParam("SectionID", sectionContext.getSectionId())
						.ifNotEmptyParam("DocID", sectionContext.getParentId()).buildArray())
				.readBinary().result().to(DocumentDetailSectionPage.class);
	}

	/**
	 * Reads a text detail with a HandlePage "get" request. The node content becomes the value.
	 */
	@Override
	@DispatchGatewayRequiring
	public DocumentTextDetailValue getDocumentTextDetailValue(DocumentContext documentContext, String fieldName) {
		DocumentTextDetailValue result = new DocumentTextDetailValue();
		StimateBinaryResponseObject response = invokeHandleRequestRaw(DOCUMENTS_MODULE + "~HandlePage",
				StimateRequestParamsBuilder.newBuilder(gson)
						.param("Type", "get")
						.param("DocCfgID", documentContext.getDocCfgId())
						.param("SectionID", documentContext.getSectionId())
						.param("DocID", documentContext.getDocId())
						.param("FieldName", fieldName)
						.buildArray())
				.readBinary().result();

		result.setValue(response.content());
		// ReadOnly defaults to 0 when the reply has no such attribute. Otherwise its text goes
		// through SafeUtils.toInteger.
		result.setReadOnly(response.hasAttr("ReadOnly") ? SafeUtils.toInteger(response.attr("ReadOnly").string()) : 0);
		return result;
	}

	/**
	 * Fills in the menu, grid, field names and nested details of a detail section from its layout.
	 * The layout and the fields each take their own request.
	 */
	private void loadDetailMetadata(String sectionId, DocumentDetailMetadata detailMetadata) {
		StimateBinaryResponseObject result = getDocumentLayout(sectionId, detailMetadata.getObjType()).readBinary().result();
		if (result.array("tools/menu").exists()) {
			detailMetadata.setMenuMetadata(result.array("tools/menu").to(BaseToolMetadata[].class));
		}

		GridMetadata gridMetadata = result.to(GridMetadata.class);

		detailMetadata.setGrid(gridMetadata);
		detailMetadata.setFields(getFieldNames(getFields(detailMetadata.getObjType(), sectionId)));

		// Nested details are loaded through getDocumentDetailMetadata, which can call back into
		// this method.
		if (result.object("details").exists()) {
			detailMetadata.setDetails(getDocumentDetailMetadata(detailMetadata, result.array("details"), sectionId));
		}
	}


	/**
	 * The name of the module that every request here targets. It is either joined as
	 * "documents~Method" or given as the module of an RpcRequest.
	 */
	private static final String DOCUMENTS_MODULE = "documents";


	/**
	 * A gson exclusion strategy that keeps only simple fields. A field stays only when its
	 * declared type is primitive or is String, Number or Boolean, or one of their supertypes such
	 * as Object. Every other field type is skipped.
	 */
	public static final class OnlyBasicExclusionStrategy implements
			ExclusionStrategy {
		/**
		 * No class is skipped as a whole; all filtering happens per field.
		 */
		@SuppressWarnings("unused")
		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			Class<?> clazz = f.getDeclaredClass();
			if (clazz.isPrimitive()) {
				return false;
			} else if (clazz.isAssignableFrom(String.class)) {
				return false;
			} else if (clazz.isAssignableFrom(Number.class)) {
				return false;
			} else if (clazz.isAssignableFrom(Boolean.class)) {
				return false;
			}
			return true;
		}
	}




}
