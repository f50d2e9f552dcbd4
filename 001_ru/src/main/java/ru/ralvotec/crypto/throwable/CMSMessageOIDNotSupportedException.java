/*
 * Unchecked exception for an OID in a CMS message that is not supported. It carries just a message
 * and an optional cause.
 */
package ru.ralvotec.crypto.throwable;

public class CMSMessageOIDNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = -57903304946066251L;

	public CMSMessageOIDNotSupportedException() {
		super();
	}

	public CMSMessageOIDNotSupportedException(String message) {
		super(message);
	}

	/**
	 * Keeping the cause lets callers trace which lower-level lookup failed.
	 */
	public CMSMessageOIDNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public CMSMessageOIDNotSupportedException(Throwable cause) {
		super(cause);
	}

}
