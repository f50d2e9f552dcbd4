/*
 * Unchecked exception for use of a crypto context before it is opened. The four constructors pass
 * straight through to RuntimeException.
 */
package ru.ralvotec.crypto.throwable;

public class CryptoContextNotOpenedException extends RuntimeException {

	private static final long serialVersionUID = -8618970273509983612L;

	public CryptoContextNotOpenedException() {
		super();
	}

	public CryptoContextNotOpenedException(String message) {
		super(message);
	}

	public CryptoContextNotOpenedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, the message becomes cause.toString(), or null when the cause is null.
	 */
	public CryptoContextNotOpenedException(Throwable cause) {
		super(cause);
	}

}
