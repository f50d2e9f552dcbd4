/*
 * Site item that can attach only to a host exposing a menu bar. On attach it captures that menu
 * bar and then calls a hook subclasses override.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.sencha.gxt.widget.core.client.menu.MenuBar;

public class MenuBarSiteItem extends SiteItem {

    private MenuBar menuBar;

    public MenuBarSiteItem(final String id, final String title) {
        super(id, title);
    }

    private MenuBar ensureHasMenuBar(final SiteHost siteHost) {
        // A host without a menu bar is rejected with IllegalArgumentException before any attach
        // handling runs.
        if (!(siteHost instanceof HasMenuBar))
            throw new IllegalArgumentException("This site item cannot be placed on site's host without menu bar");
        else
            return ((HasMenuBar) siteHost).getMenuBar();
    }

    protected void onAttached() {
        // to override
    }

    /**
     * Null until the item is attached.
     */
    protected MenuBar getMenuBar() {
        return menuBar;
    }

    @Override
    public void onAttached(final SiteHost siteHost) {
        // Captured before super.onAttached and the hook, so an overriding onAttached() can use
        // getMenuBar().
        menuBar = ensureHasMenuBar(siteHost);
        super.onAttached(siteHost);
        onAttached();
    }

}
