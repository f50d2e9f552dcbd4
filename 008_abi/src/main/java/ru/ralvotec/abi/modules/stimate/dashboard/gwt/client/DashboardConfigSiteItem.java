/*
 * Closable site item that shows a new WidgetConfigView under the given id and title.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client;

import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.WidgetConfigView;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;

public class DashboardConfigSiteItem extends ComponentSiteItem {
  public DashboardConfigSiteItem(String id, String title) {
    super(id, new WidgetConfigView(), title);
    setClosable(true);
  }

}
