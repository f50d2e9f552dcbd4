/*
 * Passes report grid metadata, per-report settings and the list of parameter modules straight
 * between the client and ReportsGateway, with no checks or conversion in between.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.reports.ReportsGateway;
import ru.ralvotec.abi.gateway.reports.model.ReportSetting;
import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ReportsRpc;

@Service
@Lazy
public class ReportsRpcImpl implements ReportsRpc {

  private final ReportsGateway reportsGateway;

  @Autowired
  public ReportsRpcImpl(ReportsGateway reportsGateway) {
    this.reportsGateway = reportsGateway;
  }

  @Override
  public SimpleTableMetadata getReportGridMetadata(ReportsGridName reportsGridName) {
    return reportsGateway.getReportGridMetadata(reportsGridName);
  }

  @Override
  public ReportSetting[] getReportSettings(String reportId) {
    return reportsGateway.getReportSettings(reportId);
  }

  /**
   * The settings array is handed to the gateway as is, so saving replaces whatever the gateway
   * stores for that report id.
   */
  @Override
  public void saveReportSettings(String reportId, ReportSetting[] reportSettings) {
    reportsGateway.saveReportSettings(reportId, reportSettings);
  }

  @Override
  public RecordValue[] getParamModules() {
    return reportsGateway.getParamModules();
  }
}
