/*
 * Unchecked root of the deferred-file exceptions. It extends RuntimeException, so callers need not
 * declare it, and the not-found and response-error exceptions derive from it.
 */
package ru.ralvotec.common.io.deferred.shared;

public class DeferredFilesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DeferredFilesException(String message) {
		super(message);
	}

	public DeferredFilesException(Throwable cause) {
		super(cause);
	}

	public DeferredFilesException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
}
