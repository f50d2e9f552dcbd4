/*
 * The handle returned by subscribe and passed back to unsubscribe, identified by a string id.
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

public interface MessagingSubscription {
	String getId();
}
