/*
 * Synchronous GWT RPC contract for the report service, reached at the module-relative path
 * "ReportService.rpc". Client code does not call these methods directly. It goes through the Async
 * field, where GWT.create builds a proxy implementing ReportServiceAsync, and each call here is
 * paired with a callback-taking method of the same name there. The methods cover exporting,
 * generating and paging reports, report filters, cube views, print checks, inline cell editing and
 * PDF report data. Every parameter and return type must be serializable by GWT RPC.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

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
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("ReportService.rpc")
public interface ReportService extends RemoteService{
          
    /**
     * Instance of the async service; available on the client only, null elsewhere.
     */
    ReportServiceAsync Async = (ReportServiceAsync) (GWT.isClient() ? GWT.create(ReportService.class) : null);

    /**
     * This overload takes a format plus object and view parameter strings, and returns a
     * DeferredFileInfo for the exported file.
     */
    DeferredFileInfo exportReportAs(String reportId, String pageId, String format, String object, String viewParams);
    
    /**
     * This overload adds a loadExisting flag, the user name, the time zone offset as a String and
     * a target file name.
     */
    DeferredFileInfo exportReportAs(String reportId, String pageId, boolean loadExisting, String currentUserName, 
            String timeZoneOffsetMinutes, String format, String fileName);
    
	/**
	 * The result comes wrapped in StimateAsyncResponse, as do most results below.
	 */
	StimateAsyncResponse<ReportMultiPage> generateReport(String reportTypeId, String sectionId);
	
	Page getPage(String reportId, String pageId);
	
	ParamMetadata[] getReportFilters(String reportId, String sectionId);
	
	/**
	 * Builds a cube page for the view from the given column and row identifiers, passed as arrays.
	 */
	CubePage generateCubeReport(String viewIdent, String[] columns, String[] rows);

	StimateAsyncResponse<Boolean> queryDocPrint(String viewIdent);

	StimateAsyncResponse<Void> checkPrintedDoc(String viewIdent);
	
	/**
	 * Like the other cell-editing calls, this addresses the cell by a ReportCellIdentity.
	 */
	StimateAsyncResponse<RecordValue[]> getCellValues(ReportCellIdentity cell);

	StimateAsyncResponse<RecordValueFiltered> cellCloseUp(ReportCellIdentity cell, RecordValue value);

	/**
	 * Returns a ReportChanges result for the written text.
	 */
	StimateAsyncResponse<ReportChanges> setCellText(ReportCellIdentity cell, String text);

	StimateAsyncResponse<RecordValueFiltered> beginEditCell(ReportCellIdentity cell);
	
	/**
	 * Возвращает данные для генерирования PDF-отчёта из отчёта.
	 */
	StimateAsyncResponse<PdfReportContent> getPdfReport(String module, String viewIdent);
}
