/*
 * Declares the report operations of the gateway: cube and page building, cell editing and cell
 * values, print checks, report filters, and export to bytes or PDF. Most methods are asynchronous,
 * return a StimateAsyncResponse, and are named with begin. Report generation is split between
 * beginGenerateReport, which takes a request, and endGenerateReport, which takes a parsed Node
 * root and a StimateAsyncCallContext.
 */
package ru.ralvotec.abi.gateway.common;

import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.PdfReportContent;
import ru.ralvotec.abi.gateway.common.model.ReportChanges;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

public interface ReportGateway {
	/**
	 * Builds a cube page for the view from the given column and row arrays and returns it
	 * directly, not through an async response.
	 */
	public CubePage generateCubeReport(String viewIdent, String[] columns, String[] rows);

	public StimateAsyncResponse<ReportMultiPage> beginGenerateReport(RpcRequest request);

	public StimateAsyncResponse<RecordValueFiltered> beginEditCell(String viewIdent, String path);

	public StimateAsyncResponse<Void> beginCheckPrintedDoc(String viewIdent);

	public StimateAsyncResponse<RecordValue[]> beginGetCellValues(String viewIdent, String path);

	public StimateAsyncResponse<Boolean> beginQueryDocPrint(String viewIdent);

	public StimateAsyncResponse<RecordValueFiltered> beginCellCloseUp(String viewIdent, String path, RecordValue item);

	/**
	 * Unlike the begin methods, this takes a Node root and the call context instead of a request,
	 * and still answers with an async response.
	 */
	public StimateAsyncResponse<ReportMultiPage> endGenerateReport(Node root, final StimateAsyncCallContext context);

	public byte[] exportToFile(String module, String viewIdent);

	public ParamMetadata[] getReportFilters(String reportId, String sectionId);

	public Page getPage(String reportIdent, String pageId);

	/**
	 * The overload with tableDataOnly and version extends the two-argument exportToFile;
	 * both return the exported file as bytes.
	 */
	public byte[] exportToFile(String module, String viewIdent, boolean tableDataOnly, String version);

	/**
	 * Both exportToFile overloads return bytes directly, while the PDF export is asynchronous and
	 * yields PdfReportContent.
	 */
	public StimateAsyncResponse<PdfReportContent> exportPdfToFile(String module, String viewIdent);

	public StimateAsyncResponse<ReportChanges> beginSetCellText(String viewIdent, String path, String text);

}
