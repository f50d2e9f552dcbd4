/*
 * Static registry of opened storages, keyed by type, schema and name. open builds a storage
 * through KeyValueStorageFactory and registers it once its open succeeds; get returns it, or
 * throws IllegalArgumentException when nothing has been registered under that key, for example
 * before open completes or after it fails.
 */
package ru.ralvotec.common.gwt.client.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.common.gwt.shared.future.Future;

public class Storages {
	/**
	 * Value key whose equals and hashCode cover all three fields, so separately built keys with
	 * the same triple find the same entry.
	 */
	private static class StorageRegistryKey {
		private final StorageType type;
		private final String schema;
		private final String name;

		StorageRegistryKey(StorageType type, String schema, String name) {
			this.type = type;
			this.schema = schema;
			this.name = name;
		}

		@Override
		public String toString() {
			return "Storage[type=" + type + ", schema=" + schema + ", name=" + name + "]";
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, schema, type);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}
			StorageRegistryKey other = (StorageRegistryKey) obj;
			return Objects.equals(name, other.name) && Objects.equals(schema, other.schema) && type == other.type;
		}
	}

	/**
	 * Entries are never removed; opening the same triple again replaces the registered instance.
	 */
	private static Map<StorageRegistryKey, KeyValueStorage> storages = new HashMap<>();

	public static Future<KeyValueStorage> open(StorageType type, String schema, String storageName) {
		KeyValueStorage storage = KeyValueStorageFactory.create(type, schema, storageName);
		// Registration happens only in the success callback.
		return storage.open().success(result -> storages.put(new StorageRegistryKey(type, schema, storageName), result));
	}

	public static KeyValueStorage get(StorageType type, String schema, String storageName) {
		StorageRegistryKey storageKey = new StorageRegistryKey(type, schema, storageName);
		KeyValueStorage storage = storages.get(storageKey);
		if (storage == null) {
			throw new IllegalArgumentException("Хранилище " + storageKey + " не найдено");
		}
		return storage;
	}
}
