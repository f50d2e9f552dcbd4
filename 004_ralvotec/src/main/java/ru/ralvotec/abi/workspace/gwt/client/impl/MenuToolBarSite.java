/*
 * Provides a 28-pixel-high row holding a menu bar and a workspace toolbar, each created only on
 * first request. The menu bar is always inserted at index 0, so it sits left of the toolbar
 * whichever getter runs first, and the toolbar takes the remaining width. Site items, removal and
 * header updates are ignored, and refresh only lays out the toolbar.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer.HorizontalLayoutData;
import com.sencha.gxt.widget.core.client.menu.MenuBar;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import ru.ralvotec.abi.workspace.gwt.client.HasMenuBar;
import ru.ralvotec.abi.workspace.gwt.client.HasToolBar;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public class MenuToolBarSite extends BaseSiteHost implements HasMenuBar, HasToolBar {

  private HorizontalLayoutContainer container = new HorizontalLayoutContainer();
  private WorkspaceToolBar toolBar;
  private MenuBar menuBar;

  public MenuToolBarSite() {
    container.setHeight(28);
  }

  @Override
  public WorkspaceToolBar getToolBar() {
    if (toolBar == null) {
      toolBar = new WorkspaceToolBar();
      toolBar.setBorders(false);
      toolBar.add(new SeparatorToolItem());
      // Width 1.0 lets the toolbar fill the row; it starts with a separator item before anything
      // callers add.
      container.add(toolBar, new HorizontalLayoutData(1.0, 1.0));
    }
    return toolBar;
  }

  @Override
  public MenuBar getMenuBar() {
    if (menuBar == null) {
      menuBar = new MenuBar();
      menuBar.setBorders(false);
      // Width -1 keeps the menu bar at its own computed width instead of taking a share of the
      // row, while height 1.0 fills the row.
      container.insert(menuBar, 0, new HorizontalLayoutData(-1.0, 1.0));
    }
    return menuBar;
  }

  @Override
  public Widget asWidget() {
    return container;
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
    // toolBar stays null until getToolBar is called, so there is nothing to lay out before that.
    if (toolBar != null) {
      toolBar.forceLayout();
    }
  }

}
