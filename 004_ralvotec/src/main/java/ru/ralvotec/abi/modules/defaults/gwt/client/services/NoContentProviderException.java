/*
 * Unchecked exception signalling that no registered content provider yields a site item for a
 * navigation item; its constructors mirror those of RuntimeException.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services;

public class NoContentProviderException extends RuntimeException {

	private static final long serialVersionUID = 9018263525835639330L;

	public NoContentProviderException() {
		super();
	}

	public NoContentProviderException(String message) {
		super(message);
	}

	public NoContentProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoContentProviderException(Throwable cause) {
		super(cause);
	}

}
