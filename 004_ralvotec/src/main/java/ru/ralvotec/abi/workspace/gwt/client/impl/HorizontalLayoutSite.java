/*
 * Hosts site items in a GXT HorizontalLayoutContainer, copying each item's width, height and
 * margins into HorizontalLayoutData, with the generic hosting taken from the superclass.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer.HorizontalLayoutData;

import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;

public class HorizontalLayoutSite extends AbstractInsertResizeContainerSiteHost<HorizontalLayoutContainer> {

  public HorizontalLayoutSite() {
    this(new HorizontalLayoutContainer());
  }

  public HorizontalLayoutSite(HorizontalLayoutContainer container) {
    super(container);
  }

  @Override
  protected void applyLayoutData(Component component, SiteItemLayoutData siteItemLayoutData) {
    // Only a component with no layout data yet receives one, so data set elsewhere is kept and
    // repeated calls change nothing.
    if (component.getLayoutData() != null) {
      return; // already has
    }
    HorizontalLayoutData hld = new HorizontalLayoutData();
    hld.setHeight(siteItemLayoutData.getHeight());
    hld.setWidth(siteItemLayoutData.getWidth());
    hld.setMargins(siteItemLayoutData.getMargins());
    component.setLayoutData(hld);
  }

}
