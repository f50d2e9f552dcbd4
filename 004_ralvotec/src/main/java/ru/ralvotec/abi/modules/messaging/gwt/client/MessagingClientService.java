/*
 * Client-side contract for sending messages to destinations and subscribing handlers to them, with
 * plain-string or typed bodies and optional subscription headers. The subscription that is
 * returned is the token later passed to unsubscribe. The connection state and a manager for
 * connection events are exposed alongside.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

import ru.ralvotec.abi.modules.messaging.gwt.client.events.MessagingEventsManager;

public interface MessagingClientService {
	void send(String destination, Message<?> message);

	void sendToSession(String sessionId, String destination, Message<?> message);

	MessagingSubscription subscribe(String destination, MessageHandler<String> handler);

	MessagingSubscription subscribe(String destination, MessageHeaders headers,
			MessageHandler<String> handler);

	<T> MessagingSubscription subscribe(String destination, Class<T> bodyType, MessageHeaders headers, MessageHandler<T> handler);

	<T> MessagingSubscription subscribe(String destination, Class<T> bodyType, MessageHandler<T> handler);

	void unsubscribe(MessagingSubscription subscription);
	
	boolean isConnected();
	
	MessagingEventsManager getEventsManager();
}
