/*
 * Separator menu item appearance that passes this theme's resources and separator template to the
 * GXT base class.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.theme.base.client.menu.SeparatorMenuItemBaseAppearance;

public class AbiSeparatorMenuItemAppearance extends SeparatorMenuItemBaseAppearance {

  public interface AbiSeparatorMenuItemStyle extends SeparatorMenuItemStyle {
  }

  public interface AbiSeparatorMenuItemResources extends SeparatorMenuItemResources, ClientBundle {

    /**
     * The stylesheet is built from the base Item.css, then SeparatorMenuItem.css, then the theme
     * file. Later files override earlier ones at equal specificity.
     */
    @Override
    @Source({"com/sencha/gxt/theme/base/client/menu/Item.css", "com/sencha/gxt/theme/base/client/menu/SeparatorMenuItem.css",
        "AbiSeparatorMenuItem.css"})
    AbiSeparatorMenuItemStyle style();

  }

  /**
   * Builds the resources and template by deferred binding; the two-argument form takes them
   * ready-made.
   */
  public AbiSeparatorMenuItemAppearance() {
    this(GWT.<AbiSeparatorMenuItemResources> create(AbiSeparatorMenuItemResources.class),
        GWT.<SeparatorMenuItemTemplate> create(SeparatorMenuItemTemplate.class));
  }

  public AbiSeparatorMenuItemAppearance(AbiSeparatorMenuItemResources resources, SeparatorMenuItemTemplate template) {
    super(resources, template);
  }
}
