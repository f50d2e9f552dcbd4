/*
 * Site host for a menu panel that passes collapse requests to the inherited container and only
 * logs the title of each added item.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.menu;

import com.google.gwt.core.shared.GWT;

import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.impl.SimpleSiteHost;

public class MenuPanelSimpleSiteHost extends SimpleSiteHost {

    public MenuPanelSimpleSiteHost(String siteItemId) {
        super(siteItemId);
    }

    public void collapse() {
        container.collapse();
    }

    @Override
    public void afterItemAdded(SiteItem siteItem) {
        // Overrides the base hook without calling super, so this log line is the only action taken
        // for an added item.
        GWT.log("Item title: " + siteItem.getTitle());
    }
}
