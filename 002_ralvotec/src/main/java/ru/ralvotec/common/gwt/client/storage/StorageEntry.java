/*
 * Pairs a key that is required to be non-null with a value that may be null, such as a missing key
 * in the localStorage store.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.common.base.Preconditions;

public class StorageEntry {
	private final String key;
	private final StorageValue value;

	public StorageEntry(String key, StorageValue value) {
		// A null key throws a NullPointerException.
		this.key = Preconditions.checkNotNull(key);
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public StorageValue getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + (value == null ? "null" : value.toString());
	}
}
