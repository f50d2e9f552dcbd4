/*
 * Carries the chosen navigation item to handlers registered under TYPE; the event bus calls
 * dispatch, which hands the whole event to the handler's onEvent, and the handler reads the item
 * through getNavigationItem.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation.events;

import com.google.gwt.event.shared.GwtEvent;

import ru.ralvotec.abi.workspace.gwt.client.events.GenericEventHandler;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

/**
 * Fired when navigation opens the view of a navigation item.
 */
public class NavigateToViewEvent extends GwtEvent<NavigateToViewEvent.Handler> {

	public static final Type<NavigateToViewEvent.Handler> TYPE = new Type<NavigateToViewEvent.Handler>();
	/**
	 * Fixed at construction and shared by every handler of this event.
	 */
	private final NavigationItem navigationItem;

	public NavigateToViewEvent(NavigationItem navigationItem) {
		this.navigationItem = navigationItem;
	}

	@Override
	public Type<NavigateToViewEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public NavigationItem getNavigationItem() {
		return navigationItem;
	}

	public static interface Handler extends GenericEventHandler<NavigateToViewEvent> {
	}

}
