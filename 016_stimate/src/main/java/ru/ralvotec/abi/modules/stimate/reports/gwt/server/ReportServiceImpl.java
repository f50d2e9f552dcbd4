/*
 * Implements the report RPC service on the server by passing each call on to the injected report
 * gateway. Most methods return the gateway's asynchronous response unchanged. The export methods
 * are different: they register the gateway's exported content with the deferred files manager and
 * return that manager's file info. The cell-editing methods split a cell identity into its view
 * identifier and path before calling the gateway.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.server;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.ReportGateway;
import ru.ralvotec.abi.gateway.common.model.CubePage;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.PdfReportContent;
import ru.ralvotec.abi.gateway.common.model.ReportChanges;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing.ReportCellIdentity;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@Service
public class ReportServiceImpl extends BaseRpcServiceImpl implements ReportService {

    @Autowired
    private DeferredFilesManager deferredFilesManager;

    @Autowired
    private ReportGateway gateway;


    @Override
    public DeferredFileInfo exportReportAs(String module, String viewIdent, String reportName, String fileExtension, String contentType)
            throws RpcException {

        // The short form fills in defaults: the full report rather than table data only, and a
        // null version passed on to the gateway.
        return this.exportReportAs(module, viewIdent, false, null, reportName, fileExtension, contentType);
    }

    @Override
    public DeferredFileInfo exportReportAs(String module, String viewIdent, boolean tableDataOnly, String version, String reportName, String fileExtension, String contentType) {
        try {
            // The gateway export runs first and its result is handed to the manager with the
            // caller's content type. The file name is built as reportName + "." + fileExtension,
            // so "budget" and "xlsx" give "budget.xlsx".
            return deferredFilesManager.allocateFile(reportName + "." + fileExtension,
                    gateway.exportToFile(module, viewIdent, tableDataOnly, version), contentType);
        }
        catch (IOException e) {
            // An IOException from allocating the temporary copy is rethrown as an RpcException,
            // keeping the original as its cause, so the client receives an RPC error instead of a
            // checked exception.
            throw new RpcException("Ошибка при сохранении временной копии отчета", e);
        }
    }

    @Override
    public StimateAsyncResponse<ReportMultiPage> generateReport(String reportTypeId, String sectionId) {
        // Builds a generic request addressed to "reports"/"executeReport" that carries the
        // ReportID and SectionID parameters. The generated pages arrive later through the returned
        // asynchronous response.
        return gateway.beginGenerateReport(new RpcRequest("reports", "executeReport")
            .addParameter("ReportID", reportTypeId)
            .addParameter("SectionID", sectionId));
    }

    @Override
    public Page getPage(String reportId, String pageId) {
        return gateway.getPage(reportId, pageId);
    }

    @Override
    public ParamMetadata[] getReportFilters(String reportId, String sectionId) {
        return gateway.getReportFilters(reportId, sectionId);
    }

    @Override
    public CubePage generateCubeReport(String viewIdent, String[] columns, String[] rows) {
        return gateway.generateCubeReport(viewIdent, columns, rows);
    }

    @Override
    public StimateAsyncResponse<Boolean> queryDocPrint(String viewIdent) {
        return gateway.beginQueryDocPrint(viewIdent);
    }

    @Override
    public StimateAsyncResponse<Void> checkPrintedDoc(String viewIdent) {
        return gateway.beginCheckPrintedDoc(viewIdent);
    }

    @Override
    public StimateAsyncResponse<RecordValue[]> getCellValues(ReportCellIdentity cellIdentity) {
        // The cell identity must be non-null, because its view identifier and path are read before
        // the gateway is called. The three cell methods below follow the same pattern.
        return gateway.beginGetCellValues(cellIdentity.getViewIdent(), cellIdentity.getPath());
    }

    @Override
    public StimateAsyncResponse<RecordValueFiltered> cellCloseUp(ReportCellIdentity cellIdentity, RecordValue value) {
        return gateway.beginCellCloseUp(cellIdentity.getViewIdent(), cellIdentity.getPath(), value);
    }

    @Override
    public StimateAsyncResponse<ReportChanges> setCellText(ReportCellIdentity cellIdentity, String text) {
        return gateway.beginSetCellText(cellIdentity.getViewIdent(), cellIdentity.getPath(), text);
    }

    @Override
    public StimateAsyncResponse<RecordValueFiltered> beginEditCell(ReportCellIdentity cellIdentity) {
        return gateway.beginEditCell(cellIdentity.getViewIdent(), cellIdentity.getPath());
    }

    @Override
    public StimateAsyncResponse<PdfReportContent> getPdfReport(String module, String viewIdent) {
        // PDF content comes back through an asynchronous response, not through the deferred files
        // manager that exportReportAs uses.
        return gateway.exportPdfToFile(module, viewIdent);
    }
}
