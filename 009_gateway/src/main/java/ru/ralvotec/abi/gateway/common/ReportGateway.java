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

/**
 * Report operations; the begin* methods return a StimateAsyncResponse, while the remaining methods
 * return their result directly.
 */
public interface ReportGateway {
	public CubePage generateCubeReport(String reportName, String[] fixedRows, String[] lastRows);

	public StimateAsyncResponse<ReportMultiPage> beginGenerateReport(RpcRequest request);

	public StimateAsyncResponse<RecordValueFiltered> beginEditCell(String reportIdent, String pageId);

	public StimateAsyncResponse<Void> beginCheckPrintedDoc(String id);

	public StimateAsyncResponse<RecordValue[]> beginGetCellValues(String reportIdent, String pageId);

	public StimateAsyncResponse<Boolean> beginQueryDocPrint(String id);

	public StimateAsyncResponse<RecordValueFiltered> beginCellCloseUp(String reportIdent, String pageId, RecordValue item);

	/**
	 * Completes beginGenerateReport by building the ReportMultiPage from the received Node tree,
	 * using the context of the call that began it.
	 */
	public StimateAsyncResponse<ReportMultiPage> endGenerateReport(Node root, final StimateAsyncCallContext context);

	public byte[] exportToFile(String reportName, String fileFormat);

	public ParamMetadata[] getReportFilters(String viewIdent, String pageId);

	public Page getPage(String reportIdent, String pageId);

	/**
	 * The overload with updateDocument and resultFileName extends the two-argument exportToFile;
	 * both return the exported file as bytes.
	 */
	public byte[] exportToFile(String reportName, String fileFormat, boolean updateDocument, String resultFileName);

	public StimateAsyncResponse<PdfReportContent> exportPdfToFile(String module, String viewIdent);

	public StimateAsyncResponse<ReportChanges> beginSetCellText(String reportIdent, String pageId, String text);

}
