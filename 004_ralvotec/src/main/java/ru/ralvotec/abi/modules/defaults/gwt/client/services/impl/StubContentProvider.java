/*
 * Fallback provider that builds a closable component site item showing a stub view for any
 * navigation item, taking its title and icon from the item and using update mode None.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services.impl;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.modules.defaults.gwt.client.widgets.stub.StubView;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemUpdateMode;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public class StubContentProvider implements ContentService.ContentProvider {

	@Override
	public SiteItem createSiteItem(NavigationItem navigationItem) {

		// Unlike AbstractContentProvider, this needs a non-null navigation item, since it reads
		// its token, title and icon.
		ComponentSiteItem csi = new ComponentSiteItem(getContentViewId(navigationItem), new StubView(navigationItem),
				navigationItem.getTitle());
		csi.setNavigationItem(navigationItem);
		csi.setClosable(true);
		csi.setIcon(navigationItem.getIcon());
		csi.setUpdateMode(SiteItemUpdateMode.None);
		return csi;
	}

	@Override
	public String getContentViewId(NavigationItem navigationItem) {
		// The token fragment serves as the view id, so navigation items with equal tokens share
		// one stub view.
		return navigationItem.getToken().toFragment();
	}

}
