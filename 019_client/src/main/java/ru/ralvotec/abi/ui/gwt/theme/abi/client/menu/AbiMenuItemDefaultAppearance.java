/*
 * Menu item appearance for the project's own menu item widget. It renders through the GXT menu
 * item base class and adds a toggle state, switched on and off by a single CSS class from the
 * theme stylesheet. A static helper builds an inline background value that points at an image
 * under the module base URL.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.menu.MenuItemBaseAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.menu.AbiMenuItemAppearance;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Default appearance for {@link ru.ralvotec.abi.common.gwt.client.widgets.menu.AbiMenuItem}.
 */
public class AbiMenuItemDefaultAppearance extends MenuItemBaseAppearance implements AbiMenuItemAppearance {

  /**
   * Holds only static methods, so no instance is needed.
   */
  public static class AbiMenuItemAppearanceHelper {
    /**
     * Возвращает стиль CSS для фона menuParent (стрелка пунктов меню).
     */
    public static String getMenuParent() {
      // 100 is only the starting capacity; a longer base URL makes the builder grow.
      final StringBuilder bgurl = new StringBuilder (100);
      // For example, a module base URL of /app/ gives url(/app/abi/images/menu/menuParent.gif);
      // because that URL already ends in a slash.
      bgurl.append ("url("). append (GWT.getModuleBaseURL ()).append ("abi/images/menu/menuParent.gif);");
      return bgurl.toString ();
    }
  }

  /**
   * Kept from the resources in the constructor because setToggle needs its toggle class.
   */
  private AbiMenuItemStyle style;

  public interface AbiMenuItemResources extends MenuItemResources, ClientBundle, AbiCommonResources {

    @Source("menuParent.png")
    ImageResource menuParent ();

    /**
     * Four stylesheets are merged in order: item, then menu item, each base file followed by its
     * theme override. The style therefore carries both item and menu item classes.
     */
    @Source({"com/sencha/gxt/theme/base/client/menu/Item.css", "AbiItem.css",//
        "com/sencha/gxt/theme/base/client/menu/MenuItem.css", "AbiMenuItem.css"})
    AbiMenuItemStyle style ();

    ImageResource itemOver ();

  }

  public AbiMenuItemDefaultAppearance() {
    this(GWT.<AbiMenuItemResources> create(AbiMenuItemResources.class), GWT.<MenuItemTemplate>create(MenuItemTemplate.class));
  }

  public AbiMenuItemDefaultAppearance(final AbiMenuItemResources resources, final MenuItemTemplate template) {
    super(resources, template);
    this.style = resources.style();
  }

  @Override
  public void setToggle(XElement element, boolean isToggle) {
    // Adding a class that is already present, or removing one that is absent, leaves the element
    // unchanged, so repeated calls with the same flag do nothing more.
    if (isToggle) {
      element.addClassName(style.toggle());
    }
    else {
      element.removeClassName(style.toggle());
    }
  }

}
