/*
 * Shows one site item, chosen by the id given at construction, inside a bare GXT SimpleContainer
 * that has no header, so header updates do nothing.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

public class SingleSiteHost extends BaseContainerSiteHost<SimpleContainer> {

  public SingleSiteHost(String siteItemId) {
    super(siteItemId, new SimpleContainer());
  }

  public void updateHeaderSiteItem(String siteItemId, String title, ImageResource icon) {
    // no header
  }

}
