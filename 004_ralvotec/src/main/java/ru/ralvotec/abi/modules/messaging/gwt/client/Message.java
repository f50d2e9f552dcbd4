/*
 * A message pairs a typed body with its set of headers.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

public interface Message<T> {
	T getBody();
	MessageHeaders getHeaders();
}
