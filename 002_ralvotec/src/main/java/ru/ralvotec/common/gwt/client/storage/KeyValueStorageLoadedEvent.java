/*
 * Payload-free GWT event fired by the IndexedDB storage when its open request succeeds. Handlers
 * subscribe through HasKeyValueStorageLoadedEventHandlers, which KeyValueStorage extends.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class KeyValueStorageLoadedEvent extends GwtEvent<KeyValueStorageLoadedEvent.KeyValueStorageLoadedEventHandler> {
	public interface KeyValueStorageLoadedEventHandler extends EventHandler {
		void onKeyValueStorageLoadedEvent(KeyValueStorageLoadedEvent event);
	}

	public interface HasKeyValueStorageLoadedEventHandlers {
		HandlerRegistration addKeyValueStorageLoadedEventHandler(KeyValueStorageLoadedEvent.KeyValueStorageLoadedEventHandler handler);
	}

	/**
	 * This single shared type identifies the event both when handlers are registered and when it
	 * is dispatched.
	 */
	public static final Type<KeyValueStorageLoadedEventHandler> TYPE = new Type<>();

	@Override
	public Type<KeyValueStorageLoadedEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(KeyValueStorageLoadedEventHandler handler) {
		handler.onKeyValueStorageLoadedEvent(this);
	}
}
