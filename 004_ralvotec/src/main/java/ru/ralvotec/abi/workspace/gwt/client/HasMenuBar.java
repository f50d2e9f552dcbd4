/*
 * Site host that exposes a GXT menu bar for site items to use.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.sencha.gxt.widget.core.client.menu.MenuBar;

public interface HasMenuBar {

    MenuBar getMenuBar();

}
