/*
 * Keeps content providers keyed by "module.view" and turns navigation events into site items in
 * the Content site. On a view request it first reactivates a view that some provider already has
 * open, then asks the providers to build a new site item, and finally falls back to a stub view
 * built from the token. createSiteItem walks the providers for the token's key and returns the
 * first non-null site item; the handlers add its result to the site host.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.NoContentProviderException;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateDefaultEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateToViewEvent;

@Service
public class ContentServiceImpl implements ContentService {

	/**
	 * HashMultimap keeps several providers per key but ignores a repeated registration of the same
	 * provider under the same key; iteration order within a key is not defined, so when several
	 * providers match, which one wins is not fixed.
	 */
	private final Multimap<String, ContentProvider> contentProviders = HashMultimap.create();

	private final StubContentProvider stubContentProvider = new StubContentProvider();

	@Override
	public SiteItem createSiteItem(@Nonnull NavigationItem navigationItem) {
		Preconditions.checkNotNull(navigationItem);

		Token token = navigationItem.getToken();
		// Same key format as registerContentProvider, e.g. module "docs" and view "list" give
		// "docs.list".
		Collection<ContentProvider> providers = contentProviders.get(token.getModule() + '.' + token.getView());
		if (providers.isEmpty()) {
			throw new NoContentProviderException("Не найдено ни одного провайдера для элемента навигации: "
					+ navigationItem.getId() + " [" + navigationItem.getTitle() + "]");
		}
		// A provider declines an item by returning a null view id or a null site item, and the
		// loop moves on to the next one.
		for (ContentProvider contentProvider : providers) {
			String viewId = contentProvider.getContentViewId(navigationItem);
			if (viewId != null) {
				SiteItem siteItem = contentProvider.createSiteItem(navigationItem);
				if (siteItem != null) {
					// A navigation item the provider already set is kept; only an unset one gets
					// the requested item.
					if (siteItem.getNavigationItem() == null) {
						siteItem.setNavigationItem(navigationItem);
					}
					return siteItem;
				}
			}
		}
		// Reached when providers exist for the key but every one of them declined.
		throw new NoContentProviderException("Не найденно ни одного SiteItem'а для элемента навигации: "
				+ navigationItem.getId());
	}

	@Override
	public void registerContentProvider(String moduleId, String viewType, ContentProvider contentProvider) {
		contentProviders.put(moduleId + '.' + viewType, contentProvider);
	}

	@EventBusHandler(NavigateDefaultEvent.class)
	private void handleNavigateDefaultEvent(NavigateDefaultEvent event) {
		// Default navigation activates the Content site with a null site item instead of building
		// any content.
		Application.getWorkspace().getSite(Workspace.Sites.Content.name()).activate((SiteItem) null);
	}

	@EventBusHandler(NavigateToViewEvent.class)
	private void handleNavigationEvent(NavigateToViewEvent event) {
		NavigationItem navigationItem = event.getNavigationItem();
		Token token = navigationItem.getToken();
		SiteHost siteHost = Application.getWorkspace().getSite(Workspace.Sites.Content.name());
		boolean activated = false;
		// First pass only reuses a view already in the site, found through any provider's view id,
		// without creating anything.
		for (ContentProvider contentProvider : contentProviders.get(token.getModule() + '.' + token.getView())) {
			String viewId = contentProvider.getContentViewId(navigationItem);
			if (viewId != null && siteHost.containsView(viewId)) {
				siteHost.activate(viewId);
				activated = true;
				break;
			}
		}
		if (!activated) {
			SiteItem siteItem = null;
			// A missing provider is not an error here: the exception is swallowed, siteItem stays
			// null and the stub path below runs; other exceptions still propagate after finally.
			try {
				siteItem = createSiteItem(navigationItem);
			} catch (NoContentProviderException e) {
			} finally {
				if (siteItem != null) {
					siteHost.add(siteItem);
					siteHost.activate(siteItem);
					activated = true;
				}
			}
		}
		if (!activated) {
			// The stub is keyed by the token fragment, so navigating again to the same unhandled
			// token reuses one stub view instead of adding another.
			if (!siteHost.containsView(stubContentProvider.getContentViewId(navigationItem))) {
				SiteItem si = stubContentProvider.createSiteItem(navigationItem);
				siteHost.add(si);
			}
			siteHost.activate(stubContentProvider.getContentViewId(navigationItem));
		}
	}
}
