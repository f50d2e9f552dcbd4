/*
 * Base content provider that uses the navigation item's id as the view id and, once a subclass has
 * built the site item, attaches the navigation item to it.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services.impl;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public abstract class AbstractContentProvider implements ContentService.ContentProvider {

	@Override
	public String getContentViewId(NavigationItem navigationItem) {
		return navigationItem != null ? navigationItem.getId() : null;
	}

	@Override
	public SiteItem createSiteItem(NavigationItem navigationItem) {
		// A null navigation item yields a null view id but is still passed to the subclass, which
		// must return a non-null site item because the result is used right away.
		SiteItem result = createSiteItem(getContentViewId(navigationItem), navigationItem);
		result.setNavigationItem(navigationItem);
		return result;
	}

	protected abstract SiteItem createSiteItem(String viewId, NavigationItem navigationItem);

}
