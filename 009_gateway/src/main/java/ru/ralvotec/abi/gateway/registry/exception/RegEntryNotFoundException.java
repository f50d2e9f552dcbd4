/*
 * Unchecked exception for a missing registry entry; because it extends RuntimeException, callers
 * need not catch it even where a throws clause names it.
 */
package ru.ralvotec.abi.gateway.registry.exception;

public class RegEntryNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RegEntryNotFoundException() {
        super();
	}

	public RegEntryNotFoundException(String message, Throwable cause) {
        super(message, cause);
	}

	public RegEntryNotFoundException(String message) {
        super(message);
	}

	public RegEntryNotFoundException(Throwable cause) {
		super(cause);
	}
}
