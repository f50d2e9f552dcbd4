/*
 * Unchecked exception for CMS message content errors, offering the usual message, cause, both, or
 * neither constructors with no extra state.
 */
package ru.ralvotec.crypto.throwable;

public class CMSMessageContentException extends RuntimeException {

	private static final long serialVersionUID = 2602766789203815171L;

	public CMSMessageContentException() {
		super();
	}

	public CMSMessageContentException(String message) {
		super(message);
	}

	public CMSMessageContentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, the message becomes cause.toString(), or null when the cause is null.
	 */
	public CMSMessageContentException(Throwable cause) {
		super(cause);
	}

}
