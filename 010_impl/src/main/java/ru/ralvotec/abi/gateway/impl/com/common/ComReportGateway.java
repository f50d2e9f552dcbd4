/*
 * Exposes report operations over a remote request channel inherited from DefaultComGateway: each
 * method names a handler, either as a module prefix plus "~Command" or as a fixed name, packs its
 * arguments as name/value pairs, and maps the binary reply into a model type. Synchronous methods
 * read the reply at once. The begin methods return an async response, and the end methods build a
 * typed result from a reply Node or StimateResponse. Several cell operations share the handler
 * cellobj~CallCellHandler and differ only by the Command parameter.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.ReportGateway;
import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.PdfReportContent;
import ru.ralvotec.abi.gateway.common.model.ReportChanges;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;

/**
 * Реализация шлюза
 */
@Service
public class ComReportGateway extends DefaultComGateway implements ReportGateway {
	@DispatchGatewayRequiring
	@Override
	public byte[] exportToFile(String module, String viewIdent) {
		// Delegates to the full overload with tableDataOnly false and a null version; that version
		// goes through ifNotEmptyParam rather than param.
		return exportToFile(module, viewIdent, false, null);
	}


	@DispatchGatewayRequiring
	@Override
	public byte[] exportToFile(String module, String viewIdent, boolean tableDataOnly, String version) {
		StimateRequestParamsBuilder args = StimateRequestParamsBuilder.newBuilder().param("ViewIdent", viewIdent)
				.param("Table", tableDataOnly).ifNotEmptyParam("Version", version);

		// The handler name is the module plus ~CellDocToExcel, e.g. module budget calls
		// budget~CellDocToExcel; the returned bytes are the raw data of the result node.
		return invokeHandleRequestRaw(module + "~CellDocToExcel", args.buildArray()).readBinary().result()
				.getNode().getData();
	}

	/**
	 * The report view as PDF: the same call as the Excel export, with the PDF handler of the
	 * module.
	 */
	@DispatchGatewayRequiring
	@Override
	public StimateAsyncResponse<PdfReportContent> exportPdfToFile(String module, String viewIdent) {
		PdfReportContent content = new PdfReportContent();
		// Unlike the Excel export, only ViewIdent is sent, so there is no table-only or version
		// option here.
		content.setData(invokeHandleRequestRaw(module + "~CellDocToPdf", "ViewIdent", viewIdent).readBinary().result()
				.getNode().getData());
		return createStimateAsyncResponse(content);
	}

	@DispatchGatewayRequiring
	@Override
	public ParamMetadata[] getReportFilters(String reportId, String sectionId) {
		// Both ids go as separate parameters, and the filters are read from the items array of the
		// reply as ParamMetadata.
		return invokeHandleRequestRaw("reports~GetReportParams", "ReportID", reportId, "SectionID", sectionId).readBinary().result()
				.array("items").to(ParamMetadata[].class);
	}

	@DispatchGatewayRequiring
	@Override
	public Page getPage(String reportId, String pageId) {
		// The view identifier joins the report and page ids with a dot, e.g. report r1 and page p2
		// give r1.p2; by Java string concatenation a null id becomes the text null.
		return invokeHandleRequestRaw("reptabs~GetPageContent", "ViewIdent", reportId + "." + pageId).readBinary().result()
				.to(Page.class);
	}

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<ReportMultiPage> beginGenerateReport(RpcRequest rpcRequest) {
		// Forwards the caller's request unchanged, with null as the second argument to the
		// inherited sender.
		return sendCommandInternalAsync(rpcRequest, null);
	}

	@DispatchGatewayRequiring
	@Override
	public StimateAsyncResponse<ReportMultiPage> endGenerateReport(Node node, StimateAsyncCallContext ctx) {

		StimateBinaryResponseObject result = StimateBinaryResponseReader.read(node).result();

		// A missing attribute leaves clsid or url null, which the equals checks below treat as no
		// match, so such replies fall through to the generic mapping.
		String clsid = result.hasAttr("clsid") ? result.attr("clsid").string() : null;
		String url = result.hasAttr("url") ? result.attr("url").string() : null;

		ReportMultiPage report = null;
		// This branch needs both the first clsid and a url; a reply with that clsid but no url
		// also fails the second check and reaches the else branch.
		if ("{55D200F8-A5EE-4BB8-B9AD-762B6FB815D1}".equals(clsid) && url != null) {
			report = new ReportMultiPage();
			// The single page takes the clsid as its id and its module, and the report id is set
			// to the clsid as well.
			Page page = new Page(clsid, null);
			page.setModule(clsid);
			page.setUrl(url);

			report.setPages(new Page[] { page });
			report.setId(clsid);
		} else if ("{19C8F31A-7D2C-4804-B5BE-75A242B670D3}".equals(clsid)) {
			report = new ReportMultiPage();
			// For the second clsid, the whole result is read as one CubePage and wrapped as a
			// one-page report.
			CubePage page = result.to(CubePage.class);
			page.setModule(clsid);

			report.setPages(new Page[] { page });
			report.setId(clsid);
		} else {
			// Any other reply is mapped directly as a multi-page report.
			report = result.to(ReportMultiPage.class);
		}

		return createStimateAsyncResponse(report);
	}

	@DispatchGatewayRequiring
	@Override
	public CubePage generateCubeReport(String viewIdent, String[] columns, String[] rows) {
		// Columns and rows are joined with commas, e.g. {a, b} becomes a,b; with commons-lang
		// StringUtils, an empty array gives an empty string and a null array gives null.
		return invokeHandleRequestRaw("cubes~BuildPivotTable", "ViewIdent", viewIdent, "Cols",
				StringUtils.join(columns, ','), "Rows", StringUtils.join(rows, ',')).readBinary().result()
				.to(CubePage.class);
	}

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<Boolean> beginQueryDocPrint(String viewIdent) {
		return invokeAsyncHandleRequestRaw("cellobj~QueryDocPrint", "ViewIdent", viewIdent);
	}

	public StimateAsyncResponse<Boolean> endQueryDocPrint(Node node) {
		// Only the exact text 1 in the Result attribute yields true; any other value, including
		// null, yields false.
		return createStimateAsyncResponse("1".equals(node.getAttributeFirstValue("Result")));
	}

	@DispatchGatewayRequiring
	@StimateAsync(ignoreResponse = true)
	@Override
	public StimateAsyncResponse<Void> beginCheckPrintedDoc(String viewIdent) {
		// Marked with ignoreResponse = true, and unlike its neighbours it has no end method in
		// this class.
		return invokeAsyncHandleRequestRaw("cellobj~CheckPrintedDoc", "ViewIdent", viewIdent);
	}

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<RecordValue[]> beginGetCellValues(String viewIdent, String path) {
		// Uses the same handler as the other cell calls, selected here by the Command DropDown.
		return invokeAsyncHandleRequestRaw("cellobj~CallCellHandler", "Command", "DropDown", "ViewIdent", viewIdent,
				"Path", path);
	}

	public StimateAsyncResponse<RecordValue[]> endGetCellValues(Node node) {
		StimateBinaryResponseObject result = StimateBinaryResponseReader.read(node).result();
		// The values object of the reply is converted from its node attributes into a RecordValue
		// array.
		return createStimateAsyncResponse(RecordValueArrayMapperUtils.fromNodeAttributes(result.object("values")));
	}

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<RecordValueFiltered> beginCellCloseUp(String viewIdent, String path,
			RecordValue value) {
		// Text and ObjRef come from the given record, so value must not be null, or getText throws
		// NullPointerException.
		return invokeAsyncHandleRequestRaw("cellobj~CallCellHandler",
				StimateRequestParamsBuilder.newBuilder().param("Text", value.getText()).param("ObjRef", value.getId())
						.param("Command", "CloseUp").param("ViewIdent", viewIdent).param("Path", path).buildArray());
	}

	public StimateAsyncResponse<RecordValueFiltered> endCellCloseUp(StimateResponse response) {
		StimateBinaryResponseObject result = response.readBinary().result();
		return createStimateAsyncResponse(result.to(RecordValueFiltered.class));
	}

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<ReportChanges> beginSetCellText(String viewIdent, String path, String text) {
		// Changed is sent as 1, and the new text is sent as the content of a child node named
		// Result instead of as a plain parameter.
		return invokeAsyncHandleRequestRaw("cellobj~CallCellHandler",
				StimateRequestParamsBuilder.newBuilder().param("Changed", 1).param("Command", "SetText")
						.param("ViewIdent", viewIdent).param("Path", path)
						.node(NodeBuilders.node("Result").content(text).build()).buildArray());
	}

	public StimateAsyncResponse<ReportChanges> endSetCellText(StimateResponse response) {
		StimateBinaryResponseObject result = response.readBinary().result();
		return createStimateAsyncResponse(result.to(ReportChanges.class));
	}

	@DispatchGatewayRequiring
	@StimateAsync
	@Override
	public StimateAsyncResponse<RecordValueFiltered> beginEditCell(String viewIdent, String path) {
		// EditRef sends only the cell location, and its reply is read like a CloseUp reply, as
		// RecordValueFiltered.
		return invokeAsyncHandleRequestRaw("cellobj~CallCellHandler",
				StimateRequestParamsBuilder.newBuilder().param("Command", "EditRef").param("ViewIdent", viewIdent)
						.param("Path", path).buildArray());
	}

	public StimateAsyncResponse<RecordValueFiltered> endEditCell(StimateResponse response) {
		StimateBinaryResponseObject result = response.readBinary().result();
		return createStimateAsyncResponse(result.to(RecordValueFiltered.class));
	}
}
