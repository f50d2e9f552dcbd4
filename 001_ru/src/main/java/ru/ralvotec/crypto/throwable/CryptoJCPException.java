/*
 * Unchecked exception wrapping crypto provider failures, holding only a message and an optional
 * cause.
 */
package ru.ralvotec.crypto.throwable;

public class CryptoJCPException extends RuntimeException {

	private static final long serialVersionUID = -4357398605703483424L;

	public CryptoJCPException() {
		super();
	}

	public CryptoJCPException(String message) {
		super(message);
	}

	/**
	 * Lets a checked provider exception be rethrown unchecked while its stack trace is kept.
	 */
	public CryptoJCPException(String message, Throwable cause) {
		super(message, cause);
	}

	public CryptoJCPException(Throwable cause) {
		super(cause);
	}

}
