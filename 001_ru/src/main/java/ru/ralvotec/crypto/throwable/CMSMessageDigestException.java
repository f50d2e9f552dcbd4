/*
 * Unchecked exception for CMS digest errors. Callers need not declare it, and it holds nothing
 * beyond message and cause.
 */
package ru.ralvotec.crypto.throwable;

public class CMSMessageDigestException extends RuntimeException {


	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public CMSMessageDigestException() {
		super();
	}

	public CMSMessageDigestException(String message) {
		super(message);
	}

	public CMSMessageDigestException(String message, Throwable cause) {
		super(message, cause);
	}

	public CMSMessageDigestException(Throwable cause) {
		super(cause);
	}
	
	
	
	
}
