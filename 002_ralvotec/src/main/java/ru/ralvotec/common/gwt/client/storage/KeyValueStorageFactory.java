/*
 * Builds a KeyValueStorage for a StorageType. Client storage falls back from IndexedDB to
 * localStorage, and then to memory when neither is available.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.gwt.storage.client.Storage;

import elemental2.indexeddb.IndexedDbGlobal;

public class KeyValueStorageFactory {

	/**
	 * schemaName and storageName name the IndexedDB database and store, or together form the
	 * localStorage key prefix.
	 */
	public static KeyValueStorage create(StorageType storageType, String schemaName, String storageName) {
		switch (storageType) {
			case Memory:
				return createMemoryStorage(schemaName, storageName);
			case Client:
				return createClientStorage(schemaName, storageName);
			// Both current constants are handled, so this throws only for a kind the switch does
			// not list.
			default:
				throw new IllegalArgumentException("Вид хранилища [" + storageType + "] не поддерживается");
		}
	}

	private static KeyValueStorage createClientStorage(String schemaName, String storageName) {
		// IndexedDB is preferred whenever the browser exposes it.
		if (IndexedDbGlobal.indexedDB != null) {
			return new IndexedDbKeyValueStorage(schemaName, storageName);
		} else if (Storage.isLocalStorageSupported()) {
			return new LocalStorageKeyValueStorage(schemaName, storageName);
		} else {
			return createMemoryStorage(schemaName, storageName);
		}
	}

	private static KeyValueStorage createMemoryStorage(String schemaName, String storageName) {
		return new InMemoryKeyValueStorage(schemaName, storageName);
	}
}
