/*
 * Menu with no context menu and no shadow that clears its inline width before each show, so the
 * base menu sizes itself afresh.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.sencha.gxt.widget.core.client.menu.Menu;

/**
 * wrapper for gxt Menu...
 */
public class AbiMenu extends Menu {


    public AbiMenu() {
        super();
        setContextMenu(null);
        setShadow(false);
    }
    public AbiMenu(MenuAppearance appearance) {
        super(appearance);
        setContextMenu(null);
        setShadow(false);
    }

    @Override
    protected void onShow() {
        getElement().getStyle().clearWidth();
        super.onShow();
    }
}
