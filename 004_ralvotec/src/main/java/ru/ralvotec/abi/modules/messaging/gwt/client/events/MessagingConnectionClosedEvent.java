/*
 * A GWT event with no data that StompMessagingClientServiceImpl fires when its socket closes. Its
 * static TYPE keys the handlers registered for it, and dispatch calls each handler's callback with
 * the event.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class MessagingConnectionClosedEvent
		extends GwtEvent<MessagingConnectionClosedEvent.MessagingConnectionClosedEventHandler> {
	/**
	 * One Type instance is shared by the whole class, and only handlers added under it receive
	 * these events.
	 */
	public static final Type<MessagingConnectionClosedEventHandler> TYPE = new Type<>();

	@Override
	public Type<MessagingConnectionClosedEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(MessagingConnectionClosedEventHandler handler) {
		handler.onMessagingConnectionClosedEvent(this);
	}

	/**
	 * Implemented by MessagingEventsManager; the registration that is returned removes the
	 * handler.
	 */
	public interface HasMessagingConnectionClosedEventHandlers {
		HandlerRegistration addMessagingConnectionClosedEventHandler(
				MessagingConnectionClosedEventHandler handler);
	}

	/**
	 * Handlers use this event to learn that connected is now false and that new subscriptions will
	 * be deferred.
	 */
	public interface MessagingConnectionClosedEventHandler extends EventHandler {
		void onMessagingConnectionClosedEvent(MessagingConnectionClosedEvent event);
	}

}
