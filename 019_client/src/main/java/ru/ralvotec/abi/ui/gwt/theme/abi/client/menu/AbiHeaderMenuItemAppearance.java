/*
 * Header menu item appearance that reuses the theme's item styling and adds one CSS class to the
 * header text element.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.widget.core.client.menu.HeaderMenuItem;

public class AbiHeaderMenuItemAppearance extends AbiItemAppearance implements HeaderMenuItem.HeaderMenuItemAppearance {

  public interface AbiHeaderMenuItemStyle extends CssResource {
    String menuText();
  }

  public interface AbiHeaderMenuItemResources extends AbiItemResources {
    @Source("AbiHeaderMenuItem.css")
    AbiHeaderMenuItemStyle headerStyle();
  }

  /**
   * Set once in the constructor and read by applyItemStyle.
   */
  private AbiHeaderMenuItemStyle headerStyle;

  public AbiHeaderMenuItemAppearance () {
    this (GWT.<AbiHeaderMenuItemResources> create (AbiHeaderMenuItemResources.class));
  }

  public AbiHeaderMenuItemAppearance (AbiHeaderMenuItemResources resources) {
    super (resources);
    headerStyle = resources.headerStyle ();
    // Injected here because this style sits outside the inherited item resources; without it,
    // menuText would name a class with no rules.
    headerStyle.ensureInjected ();
  }

  /**
   * Adds the menuText class; calling it twice on one element still leaves a single class.
   */
  public void applyItemStyle (Element element) {
    element.addClassName (headerStyle.menuText ());
  }

}
