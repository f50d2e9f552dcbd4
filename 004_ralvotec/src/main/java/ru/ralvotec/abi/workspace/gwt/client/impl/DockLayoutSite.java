/*
 * Places each site item into one region of a GXT border layout chosen from the item's horizontal
 * and vertical alignment, and removes it again by id. addItem turns the item into a component and
 * wraps it in an AbiContentPanel unless it already is a ContentPanel. Wrappers are recorded by
 * item id so that removeItem can find the widget that actually sits in the container.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style.HorizontalAlignment;
import com.sencha.gxt.core.client.Style.VerticalAlignment;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer.BorderLayoutData;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;

public class DockLayoutSite extends BaseSiteHost {

  private AbiBorderLayoutContainer container;
  /**
   * Item id to the AbiContentPanel created around a non-ContentPanel item; items placed unwrapped
   * never get an entry here.
   */
  private final Map<String, Widget> wrappers = new HashMap<>();

  public DockLayoutSite() {
    this(new AbiBorderLayoutContainer());
  }

  public DockLayoutSite(AbiBorderLayoutContainer container) {
    this.container = container;
  }

  @Override
  public Widget asWidget() {
    return container;
  }

  public void updateHeaderSiteItem(String siteItemId, String title, ImageResource icon) {
    // docklayout does not have header :)
  }

  @Override
  protected void addItem(SiteItem siteItem) {
    Widget siteWidget = ensureIsComponent(siteItem);
    Widget baseWidget;
    // A ContentPanel already carries its own heading, so it goes in as is; any other widget is
    // wrapped and titled with the item title.
    if (siteWidget instanceof ContentPanel) {
      baseWidget = siteWidget;
    } else {
      AbiContentPanel contentPanel = new AbiContentPanel();
      contentPanel.setHeadingText(siteItem.getTitle());
      contentPanel.setWidget(siteWidget);
      wrappers.put(siteItem.getId(), contentPanel);
      baseWidget = contentPanel;
    }

    SiteItemLayoutData layoutData = siteItem.getSiteItemLayoutData();
    // Side regions are collapsible with a mini collapse button and a splitter, start collapsed,
    // are not floatable, and take their margins from the item.
    BorderLayoutData bld = new BorderLayoutData();
    bld.setCollapsible(true);
    bld.setSplit(true);
    bld.setCollapseMini(true);
    bld.setMargins(layoutData.getMargins());
    bld.setCollapsed(true);
    bld.setFloatable(false);

    // Only five alignment pairs place the widget: CENTER/MIDDLE gives the center without layout
    // data, LEFT or RIGHT with MIDDLE give west or east sized by width, TOP or BOTTOM with CENTER
    // give north or south sized by height, and any other pair adds nothing; e.g. LEFT, MIDDLE,
    // width 250 gives a collapsed west region of size 250.
    if (layoutData.getHorizontalAlignment() == HorizontalAlignment.CENTER && layoutData.getVerticalAlignment() == VerticalAlignment.MIDDLE) {
      container.setCenterWidget(baseWidget);
    } else if (layoutData.getHorizontalAlignment() == HorizontalAlignment.LEFT && layoutData.getVerticalAlignment() == VerticalAlignment.MIDDLE) {
      bld.setSize(layoutData.getWidth());
      container.setWestWidget(baseWidget, bld);
    } else if (layoutData.getHorizontalAlignment() == HorizontalAlignment.RIGHT && layoutData.getVerticalAlignment() == VerticalAlignment.MIDDLE) {
      bld.setSize(layoutData.getWidth());
      container.setEastWidget(baseWidget, bld);
    } else if (layoutData.getVerticalAlignment() == VerticalAlignment.TOP && layoutData.getHorizontalAlignment() == HorizontalAlignment.CENTER) {
      bld.setSize(layoutData.getHeight());
      container.setNorthWidget(baseWidget, bld);
    } else if (layoutData.getVerticalAlignment() == VerticalAlignment.BOTTOM && layoutData.getHorizontalAlignment() == HorizontalAlignment.CENTER) {
      bld.setSize(layoutData.getHeight());
      container.setSouthWidget(baseWidget, bld);
    }
  }

  @Override
  protected void removeItem(String siteItemId) {
    // A wrapper entry means the container holds the wrapper rather than the item's component, so
    // the wrapper is removed and its entry dropped.
    Widget widget = wrappers.get(siteItemId);
    if (widget != null) {
      wrappers.remove(siteItemId);
      container.remove(widget);
    } else {
      SiteItem siteItem = getById(siteItemId);
      Component component = ensureIsComponent(siteItem);
      container.remove(component);
    }
  }

}
