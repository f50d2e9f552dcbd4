/*
 * Gives the GXT menu bar item base appearance a stylesheet built from the base MenuBarItem.css
 * followed by this theme's overrides.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.theme.base.client.menu.MenuBarItemBaseAppearance;

/**
 * Appearance of {@link com.sencha.gxt.widget.core.client.menu.MenuBarItem}.
 */
public class AbiMenuBarItemAppearance extends MenuBarItemBaseAppearance {

  public interface AbiMenuBarItemStyle extends MenuBarItemStyle {
  }

  /**
   * Does not extend the shared theme resources, so only the base menu bar item resources are
   * available.
   */
  public interface AbiMenuBarItemResources extends MenuBarItemResources, ClientBundle {
    @Source({"com/sencha/gxt/theme/base/client/menu/MenuBarItem.css", "AbiMenuBarItem.css"})
    AbiMenuBarItemStyle css();
  }

  /**
   * Creates the resources by deferred binding; the one-argument form accepts a ready bundle.
   */
  public AbiMenuBarItemAppearance() {
    this(GWT.<AbiMenuBarItemResources> create(AbiMenuBarItemResources.class));
  }

  public AbiMenuBarItemAppearance(final AbiMenuBarItemResources resources) {
    super(resources);
  }
}
