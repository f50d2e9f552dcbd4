/*
 * Keeps the item registry that site hosts build on: an insertion-ordered list, an id map and the
 * active item. add registers each item, lets the subclass place it through addItem, then calls
 * onAttached. remove has the subclass take the item down by id before unregistering it;
 * unregistering calls onDetached and fires SiteItemDetachedEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.sencha.gxt.core.shared.FastMap;
import com.sencha.gxt.widget.core.client.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.SiteItemDetachedEvent;

public abstract class BaseSiteHost implements SiteHost {

	private List<SiteItem> items = new ArrayList<SiteItem>();
	/**
	 * Keyed by item id. Registering a second item with the same id replaces this entry, while the
	 * list keeps both items.
	 */
	private Map<String, SiteItem> itemIdsMap = new FastMap<SiteItem>();
	private SiteItem activeSiteItem;

	@Override
	public void add(SiteItem value) {
		add(Arrays.asList(value));
	}

	@Override
	public void add(List<SiteItem> items) {
		for (SiteItem item : items) {
			registerSiteItem(item);
			addItem(item);
			item.onAttached(this);
		}
	}

	public void remove(SiteItem item) {
		// Runs before unregisterSiteItem because subclasses may look the item up through getById.
		// Once the map entry is gone, that lookup returns null and ensureIsComponent throws.
		removeItem(item.getId());
		unregisterSiteItem(item);
	}

	@Override
	public boolean containsView(String viewId) {
		return itemIdsMap.containsKey(viewId);
	}

	@Override
	public void activate(String viewId) {
		// An unknown id yields null, which then clears the active item.
		activate(getById(viewId));
	}

	@Override
	public void activate(SiteItem item) {
		setActiveSiteItem(item);
	}

	public List<SiteItem> getSiteItems() {
		// Returns a copy, so callers cannot change the host's list.
		return new ArrayList<SiteItem>(items);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends SiteItem> T getById(String id) {
		// Unchecked cast: the caller picks T, and a wrong choice shows up as a ClassCastException
		// where the result is used.
		return (T) itemIdsMap.get(id);
	}

	@Override
	public void initialize() {

	}

	@Override
	public SiteItem getActiveSiteItem() {
		return activeSiteItem;
	}

	public void setActiveSiteItem(SiteItem activeSiteItem) {
		this.activeSiteItem = activeSiteItem;
	}

	public void refresh() {

	}

	protected abstract void addItem(SiteItem item);

	protected abstract void removeItem(String viewId);

	protected Component ensureIsComponent(SiteItem item) {
		// A null item also fails this test, so it raises the same exception.
		if (!(item instanceof IsComponent)) {
			throw new IllegalArgumentException("SiteHost [" + getClass().getSimpleName() + "] accept IsComponent only implementations");
		}
		return ((IsComponent) item).getComponent();

	}

	protected void unregisterSiteItem(SiteItem item) {
		itemIdsMap.remove(item.getId());
		items.remove(item);
		item.onDetached(this);
		Application.fire(new SiteItemDetachedEvent(item));

	}

	protected void registerSiteItem(SiteItem item) {
		itemIdsMap.put(item.getId(), item);
		items.add(item);

	}

}
