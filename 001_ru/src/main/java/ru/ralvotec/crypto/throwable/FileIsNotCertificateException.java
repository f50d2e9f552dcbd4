/*
 * Unchecked exception for input that cannot be read as a certificate. Its constructors add no
 * state beyond RuntimeException.
 */
package ru.ralvotec.crypto.throwable;

public class FileIsNotCertificateException extends RuntimeException {

	private static final long serialVersionUID = -1069932349754969802L;

	public FileIsNotCertificateException() {
		super();
	}

	public FileIsNotCertificateException(String message) {
		super(message);
	}

	public FileIsNotCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, the message becomes cause.toString(), or null when the cause is null.
	 */
	public FileIsNotCertificateException(Throwable cause) {
		super(cause);
	}

}
