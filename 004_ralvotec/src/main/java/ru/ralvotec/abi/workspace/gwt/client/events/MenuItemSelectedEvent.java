/*
 * Cancellable workspace event for a selected navigation item. Each handler gets the event through
 * onEvent and may call setCancelled, and the firing code can read isCancelled afterwards.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.sencha.gxt.core.shared.event.CancellableEvent;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public class MenuItemSelectedEvent extends WorkspaceEvent<MenuItemSelectedEvent.Handler> implements CancellableEvent {

	public static final Type<MenuItemSelectedEvent.Handler> TYPE = new Type<MenuItemSelectedEvent.Handler>();
	private final NavigationItem navigationItem;
	
	/**
	 * Starts false. setCancelled overwrites it, so the last handler to call setCancelled decides
	 * the result.
	 */
	private boolean cancelled;


	public MenuItemSelectedEvent(NavigationItem navigationItem) {
		this.navigationItem = navigationItem;
	}

	@Override
	public Type<MenuItemSelectedEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public NavigationItem getNavigationItem() {
		return navigationItem;
	}
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;		
	}

	public static interface Handler extends GenericEventHandler<MenuItemSelectedEvent> {
	}

}
