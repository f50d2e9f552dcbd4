/*
 * Contract for reports: it returns grid metadata for a chosen ReportsGridName, reads and saves a
 * report's ReportSetting array by report id, and lists parameter modules as RecordValue items.
 */
package ru.ralvotec.abi.gateway.reports;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;

public interface ReportsGateway {

	SimpleTableMetadata getReportGridMetadata(ReportsGridName reportsGridName);
	ReportSetting[] getReportSettings(String reportId);
	void saveReportSettings(String reportId, ReportSetting[] reportSettings);
	RecordValue[] getParamModules();

}
