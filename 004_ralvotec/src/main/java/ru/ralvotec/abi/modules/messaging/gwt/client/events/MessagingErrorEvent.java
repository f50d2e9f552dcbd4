/*
 * A GWT event that carries the StompError the STOMP client passes to the service's error callback.
 * Handlers read that error through getError. Its static TYPE keys the handlers registered for it,
 * and dispatch calls each handler's callback.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.js.stomp.StompError;

public class MessagingErrorEvent extends GwtEvent<MessagingErrorEvent.MessagingErrorEventHandler> {
	public static final Type<MessagingErrorEventHandler> TYPE = new Type<>();
	/**
	 * Set once in the constructor and exposed to handlers through getError.
	 */
	private StompError error;

	public MessagingErrorEvent(StompError error) {
		this.error = error;
	}

	@Override
	public Type<MessagingErrorEventHandler> getAssociatedType() {
		return TYPE;
	}

	public StompError getError() {
		return error;
	}

	@Override
	protected void dispatch(MessagingErrorEventHandler handler) {
		handler.onMessagingErrorEvent(this);
	}

	/**
	 * Firing this event does not change the connected flag; only the open and close events do.
	 */
	public interface MessagingErrorEventHandler extends EventHandler {
		void onMessagingErrorEvent(MessagingErrorEvent event);
	}

	/**
	 * Implemented by MessagingEventsManager; the registration that is returned removes the
	 * handler.
	 */
	public interface HasMessagingErrorEventHandlers {
		HandlerRegistration addMessagingErrorEventHandler(MessagingErrorEventHandler handler);
	}

}
