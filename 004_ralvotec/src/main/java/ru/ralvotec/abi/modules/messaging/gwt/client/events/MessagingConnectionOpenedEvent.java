/*
 * A GWT event with no data that StompMessagingClientServiceImpl fires once its socket opens and
 * every active subscription has been registered again. Its static TYPE keys the handlers
 * registered for it, and dispatch calls each handler's callback.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class MessagingConnectionOpenedEvent
		extends GwtEvent<MessagingConnectionOpenedEvent.MessagingConnectionOpenedEventHandler> {
	/**
	 * One Type instance is shared by the whole class, and only handlers added under it receive
	 * these events.
	 */
	public static final Type<MessagingConnectionOpenedEventHandler> TYPE = new Type<>();

	@Override
	public Type<MessagingConnectionOpenedEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(MessagingConnectionOpenedEventHandler handler) {
		handler.onMessagingConnectionOpenedEvent(this);
	}

	/**
	 * Implemented by MessagingEventsManager; the registration that is returned removes the
	 * handler.
	 */
	public interface HasMessagingConnectionOpenedEventHandlers {
		HandlerRegistration addMessagingConnectionOpenedEventHandler(
				MessagingConnectionOpenedEventHandler handler);
	}

	/**
	 * When this callback runs, isConnected already returns true, so subscriptions made here
	 * register at once.
	 */
	public interface MessagingConnectionOpenedEventHandler extends EventHandler {
		void onMessagingConnectionOpenedEvent(MessagingConnectionOpenedEvent event);
	}

}
