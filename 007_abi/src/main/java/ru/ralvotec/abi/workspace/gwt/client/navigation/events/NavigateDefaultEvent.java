/*
 * Signals the default navigation state; handlers register under TYPE and receive the event through
 * the shared generic onEvent callback.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation.events;

import com.google.gwt.event.shared.GwtEvent;

import ru.ralvotec.abi.workspace.gwt.client.events.GenericEventHandler;

/**
 * Fired when navigation goes to the default state, with no view selected.
 */
public class NavigateDefaultEvent extends GwtEvent<NavigateDefaultEvent.Handler> {

	/**
	 * One type instance shared by every NavigateDefaultEvent, so the event bus matches handlers
	 * against it by identity.
	 */
	public static final Type<NavigateDefaultEvent.Handler> TYPE = new Type<NavigateDefaultEvent.Handler>();

	@Override
	public Type<NavigateDefaultEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public static interface Handler extends GenericEventHandler<NavigateDefaultEvent> {
	}

}
