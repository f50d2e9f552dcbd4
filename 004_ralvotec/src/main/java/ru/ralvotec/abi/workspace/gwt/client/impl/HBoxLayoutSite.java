/*
 * Hosts site items in a GXT HBoxLayoutContainer, turning each item's flex, minimum and maximum
 * size into BoxLayoutData, with the rest of the hosting taken from the superclass.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer.BoxLayoutData;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;

import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;

public class HBoxLayoutSite extends AbstractInsertResizeContainerSiteHost<HBoxLayoutContainer> {

  public HBoxLayoutSite() {
    this(new HBoxLayoutContainer());
  }

  public HBoxLayoutSite(HBoxLayoutContainer container) {
    super(container);
  }

  @Override
  protected void applyLayoutData(Component component, SiteItemLayoutData siteItemLayoutData) {
    // Layout data already set on the component wins; the item's values are applied only when it
    // has none, so repeated calls change nothing.
    if (component.getLayoutData() != null) {
      return; // already has
    }
    BoxLayoutData bld = new BoxLayoutData();
    bld.setFlex(siteItemLayoutData.getFlex());
    bld.setMaxSize(siteItemLayoutData.getMaxSize());
    bld.setMinSize(siteItemLayoutData.getMinSize());

    component.setLayoutData(bld);
  }

}
