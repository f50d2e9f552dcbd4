/*
 * Workspace event naming a detached site item. BaseSiteHost fires it through Application.fire
 * after removing the item from its id map and list and calling onDetached.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public class SiteItemDetachedEvent extends WorkspaceEvent<SiteItemDetachedEvent.Handler> {

	public static final Type<SiteItemDetachedEvent.Handler> TYPE = new Type<SiteItemDetachedEvent.Handler>();
	private final SiteItem siteItem;


	public SiteItemDetachedEvent(SiteItem siteItem) {
		this.siteItem = siteItem;
	}

	@Override
	public Type<SiteItemDetachedEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public SiteItem getSiteItem() {
		return siteItem;
	}

	public static interface Handler extends GenericEventHandler<SiteItemDetachedEvent> {
	}

}
