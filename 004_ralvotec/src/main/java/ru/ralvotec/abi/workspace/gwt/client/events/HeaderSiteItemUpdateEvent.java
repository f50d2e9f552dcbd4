/*
 * GWT event carrying a site item id, a new title and an icon, which handlers read through the
 * getters after dispatch passes the event to onEvent. It extends GwtEvent directly, not
 * WorkspaceEvent, so it holds no workspace.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.resources.client.ImageResource;

public class HeaderSiteItemUpdateEvent extends GwtEvent<HeaderSiteItemUpdateEvent.Handler> {

	/**
	 * Shared key: every handler registers against this one instance, and getAssociatedType returns
	 * it.
	 */
	public static final Type<Handler> TYPE = new Type<Handler>();
	private final String siteItemId;
	private final ImageResource icon;
	private final String title;

	public HeaderSiteItemUpdateEvent(String siteItemId, String title, ImageResource icon) {
		this.siteItemId = siteItemId;
		this.title = title;
		this.icon = icon;
	}

	@Override
	public Type<HeaderSiteItemUpdateEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(HeaderSiteItemUpdateEvent.Handler handler) {
		handler.onEvent(this);
	}

	public ImageResource getIcon() {
		return icon;
	}

	public String getSiteItemId() {
		return siteItemId;
	}

	public String getTitle() {
		return title;
	}

	public static interface Handler extends GenericEventHandler<HeaderSiteItemUpdateEvent> {
	}

}
