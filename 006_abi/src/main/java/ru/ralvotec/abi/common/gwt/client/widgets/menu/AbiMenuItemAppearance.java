/*
 * Extends the GXT menu item appearance with a way to set a toggled state on an item's element,
 * plus style names for checked, unchecked and toggle looks.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.menu;

import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.menu.MenuItemBaseAppearance;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

public interface AbiMenuItemAppearance extends MenuItem.MenuItemAppearance {
    public void setToggle(XElement parent, boolean toggled);

    public interface AbiMenuItemStyle extends MenuItemBaseAppearance.MenuItemStyle {
        String checked();
        String unchecked();
        String toggle();
    }
}
