/*
 * Exposes a single borderless, 28-pixel-high workspace toolbar as both its widget and its
 * HasToolBar toolbar. The toolbar exists from construction, so refresh forces its layout without a
 * null check, and site items and headers are ignored.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.workspace.gwt.client.HasToolBar;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public class ToolBarSite extends BaseSiteHost implements HasToolBar {

  private WorkspaceToolBar toolBar = new WorkspaceToolBar();

  public ToolBarSite() {
    toolBar.setHeight(28);
    toolBar.setBorders(false);
  }

  @Override
  public WorkspaceToolBar getToolBar() {
    return toolBar;
  }

  @Override
  public Widget asWidget() {
    return toolBar;
  }

  @Override
  protected void addItem(SiteItem siteItem) {
    // do not need
  }

  @Override
  protected void removeItem(String siteItemId) {
    // do not need
  }

  public void updateHeaderSiteItem(String siteItemId, String title, ImageResource icon) {
    // do not need
  }

  @Override
  public void refresh() {
    toolBar.forceLayout();
  }

}
