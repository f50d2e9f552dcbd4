/*
 * Shows the report's public-resources table, a ReportSettingsRecordSetView fixed to the
 * PublicResources grid, which uses object type "2".
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports;

import ru.ralvotec.abi.gateway.reports.model.ReportsGridName;

public class ReportRublicResourcesEditor extends ReportSettingsRecordSetView {

  public ReportRublicResourcesEditor(ReportsConfigView.ReportContext reportContext) {
    super(ReportsGridName.PublicResources, reportContext);
  }

}
