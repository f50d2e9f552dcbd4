/*
 * Asynchronous counterpart of ReportService, which the GWT proxy from ReportService.Async
 * implements. GWT pairs each method here with the synchronous method of the same name and
 * parameters. It appends an AsyncCallback typed with that method's return type and returns void. A
 * call returns at once, and the result or error arrives later through the callback's onSuccess or
 * onFailure. Any change to a signature in ReportService must be repeated here, or GWT rejects the
 * pair when generating the proxy.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.PdfReportContent;
import ru.ralvotec.abi.gateway.common.model.ReportChanges;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing.ReportCellIdentity;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * The async counterpart of {@link ReportService}.
 */
public interface ReportServiceAsync {

    /**
     * Mirrors the first exportReportAs overload, so the callback receives the DeferredFileInfo.
     */
    void exportReportAs(String reportId, String pageId, String format, String object, String viewParams, AsyncCallback<DeferredFileInfo> callback);

    /**
     * Mirrors the second overload, so all seven leading parameters must stay in the same order.
     */
    void exportReportAs(String reportId, String pageId, boolean loadExisting, String currentUserName, 
            String timeZoneOffsetMinutes, String format, String fileName, AsyncCallback<DeferredFileInfo> callback);

	/**
	 * The callback type nests the full StimateAsyncResponse generic, not just ReportMultiPage.
	 */
	void generateReport(String reportTypeId, String sectionId, AsyncCallback<StimateAsyncResponse<ReportMultiPage>> callback);
	
	void getPage(String reportId, String pageId, AsyncCallback<Page> callback);
	
	void getReportFilters(String reportId, String sectionId, AsyncCallback<ParamMetadata[]> callback);

	void generateCubeReport(String viewIdent, String[] columns, String[] rows, AsyncCallback<CubePage> callback);

	void queryDocPrint(String viewIdent, AsyncCallback<StimateAsyncResponse<Boolean>> callback);

	/**
	 * The synchronous method returns StimateAsyncResponse<Void>, so the callback is typed with
	 * that and not with Void.
	 */
	void checkPrintedDoc(String viewIdent, AsyncCallback<StimateAsyncResponse<Void>> callback);
	
	void getCellValues(ReportCellIdentity cell, AsyncCallback<StimateAsyncResponse<RecordValue[]>> callback);

	void cellCloseUp(ReportCellIdentity cell, RecordValue value, AsyncCallback<StimateAsyncResponse<RecordValueFiltered>> callback);

	void setCellText(ReportCellIdentity cell, String text, AsyncCallback<StimateAsyncResponse<ReportChanges>> callback);

	void beginEditCell(ReportCellIdentity cell, AsyncCallback<StimateAsyncResponse<RecordValueFiltered>> callback);

	/**
	 * Delivers the PDF report content for the given module and view identifier.
	 */
	void getPdfReport(String module, String viewIdent, AsyncCallback<StimateAsyncResponse<PdfReportContent>> callback);
}
