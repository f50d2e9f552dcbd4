/*
 * Synchronous storage on browser localStorage that keeps many logical stores apart by prefixing
 * keys; with dataBase "app", storageName "cache" and key "user", the item is "app.cache.user".
 * Values are stored as JSON text and parsed back into StorageValue on read. getAll and clear scan
 * every localStorage key and keep only those with this store's prefix.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.storage.client.Storage;

import elemental2.core.Global;
import elemental2.dom.DOMError;
import elemental2.dom.DOMException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class LocalStorageKeyValueStorage extends BaseSyncKeyValueStorage {
	private final Storage storage;
	private final String storageName;

	LocalStorageKeyValueStorage(String dataBase, String storageName) {
		this.storageName = dataBase + "." + storageName;
		// The factory builds this class only when localStorage is supported.
		this.storage = Storage.getLocalStorageIfSupported();
	}

	@Override
	protected List<StorageEntry> getSync(Collection<String> keys) {
		List<StorageEntry> result = new ArrayList<>();
		for (String key : keys) {
			// Unlike the IndexedDB store, a missing key still produces an entry, with a null
			// value.
			StorageValue value = getRootValue(key);
			result.add(new StorageEntry(key, value));
		}
		return result;
	}

	@Override
	protected List<StorageEntry> getAllSync() {
		List<StorageEntry> result = new ArrayList<>();
		String storageKeysPrefix = storageName + ".";
		// The scan covers every item in localStorage, including those of other stores, so the
		// prefix check matters.
		for (int i = 0; i < storage.getLength(); i++) {
			String key = storage.key(i);
			if (key.startsWith(storageKeysPrefix)) {
				String entryKey = key.substring(storageKeysPrefix.length());
				// getRootValue adds the prefix itself, so it takes the key without it.
				result.add(new StorageEntry(entryKey, getRootValue(entryKey)));
			}
		}
		return result;
	}

	@Override
	protected void setAllSync(Collection<StorageEntry> entries) {
		for (StorageEntry entry : entries) {
			// A null value is stored as an empty string, which getRootValue reads back as null.
			String jsonValue = "";
			StorageValue value = entry.getValue();
			if (value != null) {
				jsonValue = Global.JSON.stringify(value.asAny());
			}
			try {
				storage.setItem(createInStorageEntryKey(entry.getKey()), jsonValue);
			} catch (JavaScriptException e) {
				// Quota errors go to handleQuotaExceededError and the loop moves on to the next
				// entry. Any other error is wrapped and thrown, so the remaining entries are not
				// written.
				Object cause = e.getThrown();
				if (cause instanceof DOMException) {
					DOMException exception = (DOMException) cause;
					int code = exception.code;
					if (code == 22) {
						handleQuotaExceededError();
					}
				} else if (cause instanceof DOMError) {
					DOMError domError = (DOMError) cause;
					String name = domError.name;
					if ("QuotaExceededError".equals(name)) {
						handleQuotaExceededError();
					}
				} else {
					throw new StorageException(e);
				}
			}
		}
	}

	@Override
	protected void removeSync(Collection<String> keys) {
		for (String key : keys) {
			storage.removeItem(createInStorageEntryKey(key));
		}
	}

	@Override
	protected void clearSync() {
		String storageKeysPrefix = storageName + ".";
		// Keys are collected before any are removed, because removing items shifts the index
		// positions that key(i) uses.
		List<String> toRemove = new ArrayList<>();
		for (int i = 0; i < storage.getLength(); i++) {
			String key = storage.key(i);
			if (key.startsWith(storageKeysPrefix)) {
				toRemove.add(key);
			}
		}
		toRemove.forEach(storage::removeItem);
	}

	private String createInStorageEntryKey(String nodeKey) {
		return storageName + "." + nodeKey;
	}

	/**
	 * A missing item or an empty string yields a null value instead of parsing.
	 */
	private StorageValue getRootValue(String key) {
		String dictionaryString = storage.getItem(createInStorageEntryKey(key));
		return dictionaryString != null && !dictionaryString.isEmpty()
				? StorageValue.of(Global.JSON.parse(dictionaryString)) : null;
	}
}
