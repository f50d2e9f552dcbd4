/*
 * Unchecked exception for a crypto provider the program does not recognise. It carries only a
 * message and an optional cause.
 */
package ru.ralvotec.crypto.throwable;

public class UnknownCryptoProviderException extends RuntimeException {

	private static final long serialVersionUID = 6204626572730132719L;

	public UnknownCryptoProviderException() {
		super();
	}

	public UnknownCryptoProviderException(String message) {
		super(message);
	}

	/**
	 * Keeping the cause preserves the lookup failure that led to this exception.
	 */
	public UnknownCryptoProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnknownCryptoProviderException(Throwable cause) {
		super(cause);
	}

}
