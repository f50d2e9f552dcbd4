/*
 * Unchecked exception for a missing deferred file. Both constructors build the message from the
 * id, e.g. abc gives Deferred file with id [abc] not found.
 */
package ru.ralvotec.common.io.deferred.shared;

public class DeferredFileNotFoundException extends DeferredFilesException {

	private static final long serialVersionUID = 1L;
	
	public DeferredFileNotFoundException(String deferredId) {
		super("Deferred file with id [" + deferredId + "] not found");
	}

	public DeferredFileNotFoundException(String deferredId, Throwable cause) {
		super("Deferred file with id [" + deferredId + "] not found", cause);
	}

}
