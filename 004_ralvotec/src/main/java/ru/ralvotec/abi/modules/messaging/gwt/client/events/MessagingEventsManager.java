/*
 * The single dispatch point for the three messaging connection events. Handlers are added per
 * event type, and fireEvent delivers an event to the handlers registered under that event's TYPE.
 * The HandlerManager behind it is created lazily on first use, with this object as the event
 * source. Every call goes through ensureHandlers, so the order of adding and firing does not
 * matter.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client.events;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;

public class MessagingEventsManager
		implements MessagingConnectionOpenedEvent.HasMessagingConnectionOpenedEventHandlers,
		MessagingConnectionClosedEvent.HasMessagingConnectionClosedEventHandlers,
		MessagingErrorEvent.HasMessagingErrorEventHandlers {

	/**
	 * Stays null until the first handler is added or the first event is fired.
	 */
	private HandlerManager handlerManager;

	/**
	 * Firing before any handler is added just creates the manager and dispatches to no one.
	 */
	private HandlerManager ensureHandlers() {
		return handlerManager == null ? (handlerManager = new HandlerManager(this))
				: handlerManager;
	}

	@Override
	public HandlerRegistration addMessagingConnectionClosedEventHandler(
			MessagingConnectionClosedEvent.MessagingConnectionClosedEventHandler handler) {
		return ensureHandlers().addHandler(MessagingConnectionClosedEvent.TYPE, handler);
	}

	@Override
	public HandlerRegistration addMessagingConnectionOpenedEventHandler(
			MessagingConnectionOpenedEvent.MessagingConnectionOpenedEventHandler handler) {
		return ensureHandlers().addHandler(MessagingConnectionOpenedEvent.TYPE, handler);
	}

	@Override
	public HandlerRegistration addMessagingErrorEventHandler(
			MessagingErrorEvent.MessagingErrorEventHandler handler) {
		return ensureHandlers().addHandler(MessagingErrorEvent.TYPE, handler);
	}

	/**
	 * Public so that the service can fire events; HandlerManager calls the handlers synchronously
	 * within this call.
	 */
	public void fireEvent(GwtEvent<?> event) {
		ensureHandlers().fireEvent(event);
	}

}
