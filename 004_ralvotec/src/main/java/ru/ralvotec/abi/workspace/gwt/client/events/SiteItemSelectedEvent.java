/*
 * Workspace event reporting a selected site item. The host that owns the item is kept as the event
 * source, so handlers can reach both the item and the host.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public class SiteItemSelectedEvent extends WorkspaceEvent<SiteItemSelectedEvent.Handler> {

	public static final Type<SiteItemSelectedEvent.Handler> TYPE = new Type<SiteItemSelectedEvent.Handler>();
	private final SiteItem siteItem;


	public SiteItemSelectedEvent(SiteItem siteItem, SiteHost siteHost) {
		this.siteItem = siteItem;
		// Stores the host through setSource, so getSource below can return it typed as SiteHost.
		setSource(siteHost);
	}

	@Override
	public Type<SiteItemSelectedEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public SiteItem getSiteItem() {
		return siteItem;
	}

	@Override
	public SiteHost getSource() {
		return (SiteHost) super.getSource();
	}

	public static interface Handler extends GenericEventHandler<SiteItemSelectedEvent> {
	}

}
