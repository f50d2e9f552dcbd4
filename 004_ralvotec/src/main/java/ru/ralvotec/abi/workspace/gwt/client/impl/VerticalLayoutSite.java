/*
 * Hosts site items in a GXT VerticalLayoutContainer, copying each item's width, height and margins
 * into VerticalLayoutData, with the generic hosting taken from the superclass.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;

import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;

public class VerticalLayoutSite extends AbstractInsertResizeContainerSiteHost<VerticalLayoutContainer> {

  public VerticalLayoutSite() {
    this(new VerticalLayoutContainer());
  }

  public VerticalLayoutSite(VerticalLayoutContainer container) {
    super(container);
  }

  @Override
  protected void applyLayoutData(Component component, SiteItemLayoutData siteItemLayoutData) {
    // Existing layout data on the component is left untouched; only a component without any gets
    // the item's width, height and margins.
    if (component.getLayoutData() != null) {
      return; // already has
    }
    VerticalLayoutData hld = new VerticalLayoutData();
    hld.setHeight(siteItemLayoutData.getHeight());
    hld.setWidth(siteItemLayoutData.getWidth());
    hld.setMargins(siteItemLayoutData.getMargins());
    component.setLayoutData(hld);
  }
}
