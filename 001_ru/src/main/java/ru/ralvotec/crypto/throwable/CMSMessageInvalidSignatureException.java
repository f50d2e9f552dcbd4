/*
 * Unchecked exception for a CMS signature that fails verification, with no fields beyond those
 * inherited from RuntimeException.
 */
package ru.ralvotec.crypto.throwable;

public class CMSMessageInvalidSignatureException extends RuntimeException {

	private static final long serialVersionUID = -6092705026007532103L;

	public CMSMessageInvalidSignatureException() {
		super();
	}

	public CMSMessageInvalidSignatureException(String message) {
		super(message);
	}

	public CMSMessageInvalidSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, the message becomes cause.toString(), or null when the cause is null.
	 */
	public CMSMessageInvalidSignatureException(Throwable cause) {
		super(cause);
	}

}
