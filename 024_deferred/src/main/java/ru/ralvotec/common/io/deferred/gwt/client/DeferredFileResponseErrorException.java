/*
 * Unchecked exception for a servlet reply that reports an error. extractDeferredId throws it with
 * the text after the ERROR: prefix as its message.
 */
package ru.ralvotec.common.io.deferred.gwt.client;

import ru.ralvotec.common.io.deferred.shared.DeferredFilesException;

public class DeferredFileResponseErrorException extends DeferredFilesException {

	private static final long serialVersionUID = 1L;

	public DeferredFileResponseErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeferredFileResponseErrorException(String message) {
		super(message);
	}

	public DeferredFileResponseErrorException(Throwable cause) {
		super(cause);
	}

}
