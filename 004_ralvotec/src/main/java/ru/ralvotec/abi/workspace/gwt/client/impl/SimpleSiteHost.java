/*
 * Shows one site item, identified by the id given at construction, inside an AbiContentPanel whose
 * heading follows the item's title.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.ContentPanel;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public class SimpleSiteHost extends BaseContainerSiteHost<ContentPanel> {

  public SimpleSiteHost(String siteItemId) {
    super(siteItemId, new AbiContentPanel());
  }

  public void updateHeaderSiteItem(String siteItemId, String title, ImageResource icon) {
    // The id and icon are ignored; whatever title arrives, null included, becomes the heading.
    container.setHeadingText(title);
  }

  public void setHeaderVisible(boolean visible) {
    container.setHeaderVisible(visible);
  }

  @Override
  protected void afterItemAdded(SiteItem siteItem) {
    super.afterItemAdded(siteItem);

    container.setHeadingText(siteItem.getTitle());
  }

}
