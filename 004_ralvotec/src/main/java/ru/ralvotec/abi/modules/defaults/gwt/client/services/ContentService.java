/*
 * Declares how content providers are registered under a module and view type, and how a single
 * site item is obtained for a navigation item from those providers, failing with
 * NoContentProviderException when none fits.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public interface ContentService {

	public interface ContentProvider {

		String getContentViewId(NavigationItem navigationItem);

		SiteItem createSiteItem(NavigationItem navigationItem);

	}

	void registerContentProvider(String moduleId, String viewType, ContentProvider contentProvider);

	/**
	 * Выбросит {@link NoContentProviderException} если не нашлось ни одного подходящего провайдера
	 */
	@Nonnull
	SiteItem createSiteItem(@Nonnull NavigationItem navigationItem);

}
