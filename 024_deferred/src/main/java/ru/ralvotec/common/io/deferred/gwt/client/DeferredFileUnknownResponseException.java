/*
 * Subtype of the error-response exception for a reply that starts with neither ERROR: nor OK:, so
 * a handler catching the parent also catches this case.
 */
package ru.ralvotec.common.io.deferred.gwt.client;

public class DeferredFileUnknownResponseException extends DeferredFileResponseErrorException {

	private static final long serialVersionUID = 1L;

	public DeferredFileUnknownResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeferredFileUnknownResponseException(String message) {
		super(message);
	}

	public DeferredFileUnknownResponseException(Throwable cause) {
		super(cause);
	}

}
