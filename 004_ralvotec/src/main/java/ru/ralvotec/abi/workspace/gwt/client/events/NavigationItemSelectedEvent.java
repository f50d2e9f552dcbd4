/*
 * Workspace event that carries the selected navigation item to handlers. Unlike the menu and tool
 * events, it has no cancel flag, so handlers cannot veto it.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public class NavigationItemSelectedEvent extends WorkspaceEvent<NavigationItemSelectedEvent.Handler> {

	/**
	 * Separate key, so handlers of the other navigation-item events do not receive this event.
	 */
	public static final Type<NavigationItemSelectedEvent.Handler> TYPE = new Type<NavigationItemSelectedEvent.Handler>();
	private final NavigationItem navigationItem;


	public NavigationItemSelectedEvent(NavigationItem navigationItem) {
		this.navigationItem = navigationItem;
	}

	@Override
	public Type<NavigationItemSelectedEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public NavigationItem getNavigationItem() {
		return navigationItem;
	}

	public static interface Handler extends GenericEventHandler<NavigationItemSelectedEvent> {
	}

}
