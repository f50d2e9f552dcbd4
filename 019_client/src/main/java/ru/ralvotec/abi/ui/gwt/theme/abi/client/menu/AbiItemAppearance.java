/*
 * Base item appearance for this theme's menus. It only supplies a resource bundle to the GXT
 * ItemBaseAppearance, which renders the item.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.menu.ItemBaseAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiItemAppearance extends ItemBaseAppearance {

  public interface BlueItemStyle extends ItemStyle {
  }

  public interface AbiItemResources extends ItemResources, ClientBundle, AbiCommonResources {
    /**
     * GXT's Item.css is merged with AbiItem.css, and rules in the later file apply over the base
     * ones.
     */
    @Source({"com/sencha/gxt/theme/base/client/menu/Item.css", "AbiItem.css"})
    BlueItemStyle style ();
    ImageResource itemOver();
  }

  /**
   * Creates the resources through deferred binding; subclasses such as the header item pass their
   * own extended bundle.
   */
  public AbiItemAppearance() {
    this(GWT.<AbiItemResources> create(AbiItemResources.class));
  }

  public AbiItemAppearance(final AbiItemResources resources) {
    super(resources);
  }
}
