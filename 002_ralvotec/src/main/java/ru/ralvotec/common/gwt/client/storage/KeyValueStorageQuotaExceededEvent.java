/*
 * GWT event that carries the storage which ran into a quota error, so handlers can tell which
 * store filled up. Handlers subscribe through HasKeyValueStorageQuotaExceededEventHandlers, which
 * KeyValueStorage extends.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class KeyValueStorageQuotaExceededEvent extends GwtEvent<KeyValueStorageQuotaExceededEvent.KeyValueStorageQuotaExceededEventHandler> {
	public interface KeyValueStorageQuotaExceededEventHandler extends EventHandler {
		void onKeyValueStorageQuotaExceededEvent(KeyValueStorageQuotaExceededEvent event);
	}

	public interface HasKeyValueStorageQuotaExceededEventHandlers {
		HandlerRegistration addKeyValueStorageQuotaExceededEventHandler(KeyValueStorageQuotaExceededEventHandler handler);
	}

	public static final Type<KeyValueStorageQuotaExceededEventHandler> TYPE = new Type<>();
	/**
	 * The storage that hit the quota, handed to handlers through getStorage.
	 */
	private final KeyValueStorage storage;

	public KeyValueStorageQuotaExceededEvent(KeyValueStorage storage) {
		this.storage = storage;
	}

	public KeyValueStorage getStorage() {
		return storage;
	}

	@Override
	public Type<KeyValueStorageQuotaExceededEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(KeyValueStorageQuotaExceededEventHandler handler) {
		handler.onKeyValueStorageQuotaExceededEvent(this);
	}
}
