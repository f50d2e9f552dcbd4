/*
 * Connects to a STOMP server over a WebSocket built from the page's own protocol and host right
 * after construction, and routes sends and subscriptions through that client. Subscriptions made
 * before the connection opens are parked in a deferred list. When the socket opens, they move to
 * the active list and every active subscription is registered with the client, so a reopened
 * socket gets them all back. Incoming frames are wrapped as string messages and handed to the
 * subscription's handler. The open, close and error callbacks update the connected flag and fire
 * matching events through the shared events manager.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jsinterop.base.JsPropertyMap;

import ru.ralvotec.abi.modules.messaging.gwt.client.events.MessagingConnectionClosedEvent;
import ru.ralvotec.abi.modules.messaging.gwt.client.events.MessagingConnectionOpenedEvent;
import ru.ralvotec.abi.modules.messaging.gwt.client.events.MessagingErrorEvent;
import ru.ralvotec.abi.modules.messaging.gwt.client.events.MessagingEventsManager;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.common.gwt.client.util.GwtUtils;
import ru.ralvotec.js.stomp.Stomp;
import ru.ralvotec.js.stomp.StompClient;
import ru.ralvotec.js.stomp.StompError;
import ru.ralvotec.js.stomp.StompFrame;
import ru.ralvotec.js.stomp.StompMessageCallback;
import ru.ralvotec.js.stomp.StompSubscription;

@Service
public class StompMessagingClientServiceImpl implements MessagingClientService {

	/**
	 * Pairs the caller's handler, headers and body type with the STOMP subscription that is
	 * obtained once the client is connected.
	 */
	private static class StompMessagingSubscription implements MessagingSubscription {

		private final String destination;
		private final MessageHandler handler;
		private final MessageHeaders headers;
		private Class<?> bodyType;

		StompMessagingSubscription(String destination, MessageHandler handler,
				MessageHeaders headers, Class<?> bodyType) {
			this.destination = destination;
			this.handler = handler;
			this.headers = headers;
			this.bodyType = bodyType;
		}

		/**
		 * Replaced on each doSubscribe, so after every socket open it refers to the newest STOMP
		 * subscription.
		 */
		private StompSubscription subscription;

		@Override
		public String getId() {
			// The id comes from the STOMP subscription, so it is available only after doSubscribe
			// has run for this entry.
			return subscription.id;
		}

		void setSubscription(StompSubscription subscription) {
			this.subscription = subscription;
		}

		void unsubscribe() {
			// deferred subscriptions have no STOMP subscription yet
			if (subscription != null) {
				subscription.unsubscribe();
			}
		}

	}

	/**
	 * Adapts a received STOMP frame to Message<String>, copying the frame headers once when it is
	 * constructed.
	 */
	private static class StompMessage implements Message<String> {
		private final StompFrame frame;
		private final MessageHeaders headers;

		StompMessage(StompFrame frame) {
			this.frame = frame;
			Map<String, String> frameHeaders = new HashMap<>();
			// A frame without headers gives an empty header set instead of failing.
			if (frame.headers != null) {
				frame.headers.forEach(key -> {
					frameHeaders.put(key, frame.headers.get(key));
				});
			}
			this.headers = new MessageHeaders(frameHeaders);
		}

		@Override
		public String getBody() {
			return frame.body;
		}

		@Override
		public MessageHeaders getHeaders() {
			return headers;
		}

		@Override
		public String toString() {
			return "StompMessage [" + frame.body + ", headers=" + headers + "]";
		}
	}

	/**
	 * Subscriptions waiting for the socket to open; none of them holds a STOMP subscription yet.
	 */
	private final List<StompMessagingSubscription> deferredSubscriptions = new ArrayList<>();
	/**
	 * Subscriptions that are registered again with the client on every socket open.
	 */
	private final List<StompMessagingSubscription> subscriptions = new ArrayList<>();
	private final MessagingEventsManager eventsManager = new MessagingEventsManager();

	private StompClient client;
	/**
	 * Set only by the open and close callbacks; decides whether subscribe registers at once or
	 * defers.
	 */
	private boolean connected;

	@Override
	public void send(String destination, Message<?> message) {
		// Header values are copied into a JS property map because that is the form client.send
		// takes.
		JsPropertyMap<Object> stompHeaders = JsPropertyMap.of();
		if (message.getHeaders() != null) {
			message.getHeaders().asMap().forEach(stompHeaders::set);
		}
		// Only string bodies can be sent; any other body type fails this cast with
		// ClassCastException.
		String body = (String) message.getBody();
		// Requires connect to have created the client.
		client.send(destination, stompHeaders, body);
	}

	@Override
	public void sendToSession(String sessionId, String destination, Message<?> message) {
		// Session routing works by suffixing the destination: destination /queue/a with session s1
		// is sent to /queue/a-users1.
		send(destination + "-user" + sessionId, message);
	}

	@Override
	public MessagingSubscription subscribe(String destination, MessageHandler<String> handler) {
		// The empty header set and the String body type make this the plain form of the full
		// overload.
		return subscribe(destination, new MessageHeaders(), handler);
	}

	@Override
	public MessagingSubscription subscribe(String destination, MessageHeaders headers,
			MessageHandler<String> handler) {
		return subscribe(destination, String.class, headers, handler);
	}

	@Override
	public <T> MessagingSubscription subscribe(String destination, Class<T> bodyType,
			MessageHandler<T> handler) {
		return subscribe(destination, bodyType, new MessageHeaders(), handler);
	}

	@Override
	public <T> MessagingSubscription subscribe(String destination, Class<T> bodyType,
			MessageHeaders headers, MessageHandler<T> handler) {
		StompMessagingSubscription subscription = new StompMessagingSubscription(destination,
				handler, headers, bodyType);
		// Before the socket opens, the subscription is only recorded, and onSocketOpened registers
		// it later.
		if (!connected) {
			deferredSubscriptions.add(subscription);
		} else {
			// The subscription is registered before it is added, so if doSubscribe throws, it is
			// not kept.
			doSubscribe(subscription);
			subscriptions.add(subscription);
		}
		return subscription;
	}

	@Override
	public void unsubscribe(MessagingSubscription subscription) {
		// Subscriptions of any other implementation are ignored without an error.
		if (subscription instanceof StompMessagingSubscription) {
			StompMessagingSubscription stompMessagingSubscription = (StompMessagingSubscription) subscription;
			// Removing it from both lists keeps a later socket open from registering it again.
			deferredSubscriptions.remove(stompMessagingSubscription);
			subscriptions.remove(stompMessagingSubscription);
			stompMessagingSubscription.unsubscribe();
		}
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public MessagingEventsManager getEventsManager() {
		return eventsManager;
	}


	@PostConstruct
	void postConstruct() {
		// Opens the connection as soon as the container has built the service; subscribe calls
		// made before the open callback are deferred.
		connect();
	}

	private void doSubscribe(StompMessagingSubscription subscription) {
		JsPropertyMap<Object> headers = JsPropertyMap.of();
		// The subscription's own headers are sent with the STOMP subscribe request.
		subscription.headers.asMap().forEach(headers::set);
		StompSubscription stompSubscription = client.subscribe(subscription.destination,
				new StompMessageCallback() {
					@Override
					public void onRecieved(StompFrame frame) {
						subscription.handler.handle(
								createMessage(frame, subscription.bodyType, subscription.headers));
					}
				}, headers);
		subscription.setSubscription(stompSubscription);
	}

	private Message<?> createMessage(StompFrame frame, Class<?> bodyType, MessageHeaders headers) {
		// Only String bodies are supported: a subscription with any other body type is accepted,
		// but every frame it receives throws here, inside the client callback.
		if (bodyType != String.class) {
			throw new IllegalArgumentException(
					"Unsupported body type [" + bodyType.getName() + "] for STOMP message");
		}
		return new StompMessage(frame);
	}

	private void onSocketOpened() {
		connected = true;
		// Deferred entries join the active list first, so the loop below registers them together
		// with those already active.
		subscriptions.addAll(deferredSubscriptions);
		deferredSubscriptions.clear();
		// On a reopen, this registers every active subscription again and replaces each stored
		// STOMP subscription.
		subscriptions.forEach(this::doSubscribe);
		
		// Listeners see the opened event only after all subscriptions are registered.
		eventsManager.fireEvent(new MessagingConnectionOpenedEvent());
	}

	private void onSocketClosed() {
		// Active subscriptions stay listed, so the next open registers them again, and
		// subscriptions made in the meantime are deferred.
		connected = false;

		eventsManager.fireEvent(new MessagingConnectionClosedEvent());
	}
	
	private void onSocketError(StompError error) {
		eventsManager.fireEvent(new MessagingErrorEvent(error));
	}

	private void connect() {
		// A page served over https gets a wss socket; anything else gets ws.
		String protocol = "https:".equalsIgnoreCase(Window.Location.getProtocol()) ? "wss" : "ws";
		String endpoint = AppProperties.get("workspace.messaging.endpoint-path", "/messaging");
		client = Stomp.client(protocol + "://" + Window.Location.getHost() + endpoint, null);
		// Any reopen of the socket runs onSocketOpened again, which registers active subscriptions
		// once more.
		client.reconnectDelay = 1000;
		client.setDebugEnabled(GwtUtils.isSuperDevMode());

		// The callbacks are passed in the order open, error, close, and the connect headers are
		// empty.
		client.connect(JsPropertyMap.of(), this::onSocketOpened, this::onSocketError, this::onSocketClosed);
	}

}
