/*
 * Asynchronous key-value storage contract in which every operation returns a Future. The
 * single-key defaults wrap the key or entry in a one-element list and call the batch form.
 * Implementations also accept handlers for the loaded and quota-exceeded events.
 */
package ru.ralvotec.common.gwt.client.storage;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

public interface KeyValueStorage extends KeyValueStorageQuotaExceededEvent.HasKeyValueStorageQuotaExceededEventHandlers, KeyValueStorageLoadedEvent.HasKeyValueStorageLoadedEventHandlers {
	Future<KeyValueStorage> open();

	Future<Void> shutdown();

	Future<List<StorageEntry>> get(Collection<String> keys);

	/**
	 * An empty batch result yields a null entry; otherwise the first entry is returned.
	 */
	default Future<StorageEntry> get(String key) {
		return get(Collections.singletonList(key)).flatMap(result -> result.isEmpty() ? FutureImpl.of(null) : FutureImpl.of(result.get(0)));
	}

	Future<List<StorageEntry>> getAll();

	Future<Void> set(Collection<StorageEntry> entries);

	default Future<Void> set(StorageEntry entry) {
		return set(Collections.singletonList(entry));
	}

	Future<Void> remove(Collection<String> keys);

	default Future<Void> remove(String key) {
		return remove(Collections.singletonList(key));
	}

	Future<Void> clear();

	/**
	 * Хранилище готово для обработки запросов
	 */
	boolean isReady();

}
