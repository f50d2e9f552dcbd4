/*
 * Site item that wraps a DashboardView and passes the host's activation and deactivation on to it.
 * Each event goes to the view after the base class has handled it.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client;

import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.DashboardView;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class DashboardSiteItem extends ComponentSiteItem {
  public DashboardSiteItem(String id, String title) {
    super(id, new DashboardView(), title);
    setClosable(true);
  }
  
  @Override
  public DashboardView getComponent() {
    // The cast holds because the constructor always passes a DashboardView to the superclass.
    return (DashboardView)super.getComponent();
  }
  
  @Override
  public void onActivated(SiteHost siteHost) {
    super.onActivated(siteHost);
    getComponent().onActivated();
  }

  @Override
  public void onDeactivated(SiteHost siteHost) {

    super.onDeactivated(siteHost);
    getComponent().onDeactivated();

  }
}
