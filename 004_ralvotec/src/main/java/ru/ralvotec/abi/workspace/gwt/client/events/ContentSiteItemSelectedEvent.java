/*
 * Selection event that has the same item and host as its parent but its own TYPE, so handlers
 * added for this TYPE receive only these events.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;

public class ContentSiteItemSelectedEvent extends SiteItemSelectedEvent {
	
  /**
   * Declared with the parent's Handler type, so one handler class can serve both event types.
   */
  public static final Type<SiteItemSelectedEvent.Handler> TYPE = new Type<SiteItemSelectedEvent.Handler>();

	public ContentSiteItemSelectedEvent(SiteItem siteItem, SiteHost siteHost) {
		super(siteItem, siteHost);
	}
	@Override
	public Type<Handler> getAssociatedType() {
		return TYPE;
	}
}
