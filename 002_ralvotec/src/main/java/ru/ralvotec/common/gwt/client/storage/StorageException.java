package ru.ralvotec.common.gwt.client.storage;

/**
 * Failure of a key/value storage operation.
 */
public class StorageException extends RuntimeException {

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}
}
