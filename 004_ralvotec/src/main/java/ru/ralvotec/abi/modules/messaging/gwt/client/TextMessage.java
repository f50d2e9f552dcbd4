/*
 * An immutable in-memory message with a string body. Its factories fall back to an empty header
 * set when no headers are given.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

import java.util.Map;

public class TextMessage implements Message<String> {
	private final String body;
	private final MessageHeaders headers;

	public TextMessage(String body, MessageHeaders headers) {
		this.body = body;
		this.headers = headers;
	}

	/**
	 * Headers may be passed as an existing MessageHeaders, as a plain map, or left out.
	 */
	public static TextMessage of(String body, MessageHeaders headers) {
		return new TextMessage(body, headers);
	}

	/**
	 * MessageHeaders copies the map, so the caller may keep changing it afterwards.
	 */
	public static TextMessage of(String body, Map<String, String> headers) {
		return of(body, new MessageHeaders(headers));
	}

	public static TextMessage of(String body) {
		return of(body, new MessageHeaders());
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public MessageHeaders getHeaders() {
		return headers;
	}

}
