/*
 * Unchecked exception for general use; every constructor passes its arguments straight to
 * RuntimeException, so callers need no throws clause.
 */
package ru.ralvotec.util.throwable;

public class RalvoTecRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RalvoTecRuntimeException() {
		super();
	}

	public RalvoTecRuntimeException(String message) {
		super(message);
	}

	public RalvoTecRuntimeException(Throwable cause) {
		super(cause);
	}

	public RalvoTecRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passing false for writableStackTrace skips stack capture, and false for enableSuppression
	 * makes addSuppressed calls ignored.
	 */
	public RalvoTecRuntimeException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
