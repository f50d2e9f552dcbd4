/*
 * Site host bound to one item id that shows at most one component in its container. addItem
 * accepts an item only when the container is empty and the id matches, then calls the
 * afterItemAdded hook. removeItem clears the container for that id.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IndexedPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public abstract class BaseContainerSiteHost<T extends Widget & IndexedPanel & HasWidgets> extends BaseSiteHost {

	private final String siteItemId;
	protected final T container;


	public BaseContainerSiteHost(String siteItemId, T container) {
		// Rejects a null id up front, since removeItem calls equals on it.
		Preconditions.checkNotNull(siteItemId);
		this.siteItemId = siteItemId;
		this.container = container;
	}

	@Override
	public Widget asWidget() {
		return container;
	}


	@Override
	protected void addItem(SiteItem item) {
		// Items with other ids, and any item once a widget is present, are skipped here.
		// BaseSiteHost.add has still registered them and still calls onAttached.
		if (container.getWidgetCount() == 0 && item.getId().equals(siteItemId)) {
			Component component = ensureIsComponent(item);
			container.add(component);
			afterItemAdded(item);
		}
	}

	protected void afterItemAdded(SiteItem item) {

	}

	@Override
	protected void removeItem(String viewId) {
		// Clears the whole container when viewId is the hosted item, since it holds at most one item.
		if (siteItemId.equals(viewId)) {
			container.clear();
		}
	}
}
