package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;

/**
 * Callback twin of ReportsRpc: each call returns at once, and its AsyncCallback later gets the
 * result or the failure.
 */
public interface ReportsRpcAsync {
    void getReportGridMetadata(final ReportsGridName gridName,
                               final AsyncCallback<SimpleTableMetadata> callback);

    void getReportSettings(final String reportId,
                           final AsyncCallback<ReportSetting[]> callback);

    /**
     * Success carries no value; the Void callback only signals completion.
     */
    void saveReportSettings(String reportId, ReportSetting[] reportSettings,
                            final AsyncCallback<Void> callback);

    void getParamModules(final AsyncCallback<RecordValue[]> callback);
}
