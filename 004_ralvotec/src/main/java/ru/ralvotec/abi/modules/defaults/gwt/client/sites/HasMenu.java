/*
 * Lets callers reach the drop-down menu of a site item.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.sencha.gxt.widget.core.client.menu.Menu;

public interface HasMenu {

    Menu getMenu();
}
