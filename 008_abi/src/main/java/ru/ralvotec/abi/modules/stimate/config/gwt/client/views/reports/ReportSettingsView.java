/*
 * Tab container for three report-settings editors that share one ReportContext, each built by its
 * factory inside LazyTabPanel. Selecting a tab calls refreshEditor on it, so it reloads for the
 * current report. Outside code calls refreshCurrentEditor to do the same after the report changes.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LazyTabPanel;

public class ReportSettingsView extends CompositeLayout implements LazyTabPanel.TabSelectionHandler<ReportSettingsView.ReportSettingsTab> {

  /**
   * Every tab must be able to reload itself for the report currently active in the shared context.
   */
  public interface ReportSettingsTab extends IsWidget  {
    void refreshEditor();
  }

  private final LazyTabPanel<ReportSettingsTab> tabPanel;

  public ReportSettingsView(ReportsConfigView.ReportContext reportContext) {
    List<LazyTabPanel.TabDescription<ReportSettingsTab>> tabs = Arrays.asList(
        new LazyTabPanel.TabDescription<>("Настройка отчета", () -> new ReportSettingsEditor(reportContext)),
        new LazyTabPanel.TabDescription<>("Инструменты", () -> new ReportToolsEditor(reportContext)),
        new LazyTabPanel.TabDescription<>("Общие ресурсы", () -> new ReportRublicResourcesEditor(reportContext))
        );
    tabPanel = new LazyTabPanel<>(tabs, this);
    initWidget(tabPanel);
  }

  /**
   * tabPanel stays null until the LazyTabPanel constructor returns. The guard only skips a
   * selection event raised before that.
   */
  public void refreshCurrentEditor() {
    if (tabPanel != null)
      tabPanel.getSelectedTab().refreshEditor();
  }

  @Override
  public void onTabSelection(LazyTabPanel.TabSelectionEvent<ReportSettingsTab> event) {
    refreshCurrentEditor();
  }
}
