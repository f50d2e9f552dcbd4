/*
 * Storage kinds that KeyValueStorageFactory can build an implementation for.
 */
package ru.ralvotec.common.gwt.client.storage;

public enum StorageType {
	Memory, Client
}
