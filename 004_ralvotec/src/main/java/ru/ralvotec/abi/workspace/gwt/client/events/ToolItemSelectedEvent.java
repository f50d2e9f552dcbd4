/*
 * Cancellable workspace event for a navigation item picked as a tool. It mirrors the menu event
 * but has its own TYPE, so tool handlers and menu handlers are registered and notified separately.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.sencha.gxt.core.shared.event.CancellableEvent;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public class ToolItemSelectedEvent extends WorkspaceEvent<ToolItemSelectedEvent.Handler> implements CancellableEvent {

	public static final Type<ToolItemSelectedEvent.Handler> TYPE = new Type<ToolItemSelectedEvent.Handler>();
	private final NavigationItem navigationItem;
	
	private boolean cancelled;


	public ToolItemSelectedEvent(NavigationItem navigationItem) {
		this.navigationItem = navigationItem;
	}

	@Override
	public Type<ToolItemSelectedEvent.Handler> getAssociatedType() {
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

	/**
	 * Overwrites the flag, so a later handler calling setCancelled(false) undoes an earlier
	 * cancel.
	 */
	public void setCancelled(boolean cancel) {
		cancelled = cancel;		
	}

	public static interface Handler extends GenericEventHandler<ToolItemSelectedEvent> {
	}

}
