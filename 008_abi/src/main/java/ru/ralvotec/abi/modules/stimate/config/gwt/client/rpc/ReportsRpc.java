/*
 * Remote service for report settings. It gives grid metadata selected by a ReportsGridName value,
 * reads and saves the settings array of a report id, and lists the param modules as record values.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;

@RemoteServiceRelativePath("ReportsRpc.rpc")
public interface ReportsRpc extends RemoteService {
    ReportsRpcAsync Async = GWT.isClient() ? GWT.create(ReportsRpc.class) : null;

    SimpleTableMetadata getReportGridMetadata(final ReportsGridName gridName);

    ReportSetting[] getReportSettings(final String reportId);

    void saveReportSettings(String reportId, ReportSetting[] reportSettings);

    RecordValue[] getParamModules();
}
