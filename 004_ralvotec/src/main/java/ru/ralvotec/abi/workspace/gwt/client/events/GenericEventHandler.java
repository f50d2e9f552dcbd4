/*
 * Single-method handler contract, generic in the event type it receives.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;

public interface GenericEventHandler<T> extends EventHandler {

	public void onEvent(T event);

}
