/*
 * Check menu item appearance for this theme. It hands its resources and item template to the GXT
 * base class, which does the rendering.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.theme.base.client.menu.CheckMenuItemBaseAppearance;
import com.sencha.gxt.theme.base.client.menu.MenuItemBaseAppearance;

public class AbiCheckMenuItemAppearance extends CheckMenuItemBaseAppearance {

  public interface AbiCheckMenuItemStyle extends CheckMenuItemStyle {
  }

  /**
   * Inherits this theme's menu item resources, so check items share their images and styles.
   */
  public interface AbiCheckMenuItemResources extends CheckMenuItemResources, AbiMenuItemDefaultAppearance.AbiMenuItemResources, ClientBundle {

    /**
     * The base CheckMenuItem.css comes first and AbiCheckMenuItem.css after it, so the theme rules
     * win when specificity is equal.
     */
    @Override
    @Source({"com/sencha/gxt/theme/base/client/menu/CheckMenuItem.css", "AbiCheckMenuItem.css"})
    AbiCheckMenuItemStyle checkStyle();
  }

  /**
   * Creates both collaborators through deferred binding; the second constructor lets callers
   * supply their own.
   */
  public AbiCheckMenuItemAppearance() {
    this(GWT.<AbiCheckMenuItemResources> create( AbiCheckMenuItemResources.class), GWT.<MenuItemBaseAppearance.MenuItemTemplate>create( MenuItemBaseAppearance.MenuItemTemplate.class));
  }

  public AbiCheckMenuItemAppearance(final AbiCheckMenuItemResources resources, final MenuItemBaseAppearance.MenuItemTemplate template) {
    super(resources, template);
  }
}
