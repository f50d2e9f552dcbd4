/*
 * Builds the reports configuration screen: a tree of report groups on the left and the report
 * settings view on the right. One ReportContext links them. The tree, its RPC and the settings
 * view all receive the same instance. Selecting a tree node stores its id as the context's active
 * id, then refreshes and enables the settings view. Clearing the selection disables the settings
 * view.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.FilteredObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.common.shared.util.Lists;

public class ReportsConfigView extends CompositeLayout {

  /**
   * Groups context keyed by the section id. Sharing one instance is how the tree's selection
   * reaches the settings editors.
   */
  static class ReportContext extends GroupsContext {
    private static final long serialVersionUID = 1L;
    
    ReportContext(String sectionId) {
      super(sectionId, "0");
    }
  }
  
  private final ObjectGroupsPanel reportsTree;
  private final ReportSettingsView reportSettingsView;
  private final ReportContext reportContext;
  
  public ReportsConfigView(Section section) {
    reportContext = new ReportContext(section.getId());
    // Groups are loaded through the reports module's RPC. Because canInsertChild always returns
    // true, any node, of whatever kind, may receive children.
    reportsTree = new FilteredObjectGroupsPanel(reportContext, new BaseObjectGroupsPanelRpc("reports", reportContext)) {
      @Override
      protected boolean canInsertChild(TreeItem item) {
        return true;
      }
    };
    reportsTree.setHeaderVisible(false);
    reportsTree.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {
      @Override
      public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
        // An empty or null selection disables the settings view but leaves the previous active id
        // in the context.
        if (Lists.isNullOrEmpty(event.getSelection())) {
          reportSettingsView.setEnabled(false);          
        } else {
          // Only the first selected item is used. The active id must be written before
          // refreshCurrentEditor, or the editor would reload for the previously selected report.
          reportContext.setActiveId(event.getSelection().get(0).getId());
          reportSettingsView.refreshCurrentEditor();
          reportSettingsView.setEnabled(true);
        }
      }
    });
    reportsTree.loadObjectGroups(null, null);
    
    reportSettingsView = new ReportSettingsView(reportContext);
    initWidget(createContainer(reportsTree, reportSettingsView));
  }
  
  /**
   * Lays out the master view in a resizable, floatable 300-pixel west region with 2-pixel margins.
   * The details view goes in a headerless ContentPanel that fills the center.
   */
  protected Widget createContainer(IsWidget masterView, IsWidget detailsView) { 
    AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
    
    //левая колонка директорий и шаблонов      
    BorderLayoutContainer.BorderLayoutData westData = new BorderLayoutContainer.BorderLayoutData();
    westData.setSize(300);
    westData.setFloatable(true);
    westData.setSplit(true);
    westData.setMargins(new Margins(2));
    container.setWestWidget(masterView, westData);
    
    //правая часть
    BorderLayoutContainer.BorderLayoutData centerData = new BorderLayoutContainer.BorderLayoutData();
    centerData.setMargins(new Margins(2));
    ContentPanel contentPanel = new ContentPanel();
    contentPanel.add(detailsView);
    contentPanel.setHeaderVisible(false);
    container.setCenterWidget(contentPanel, centerData);
    return container;
  }

}
