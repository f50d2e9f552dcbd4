/*
 * A callback with one method that receives a message whose body is T or a subtype of T.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

@FunctionalInterface
public interface MessageHandler<T> {
	void handle(Message<? extends T> message);
}
