/*
 * Unchecked exception for certificate problems in a CMS message. It carries only an optional
 * message and cause through the four standard RuntimeException constructors.
 */
package ru.ralvotec.crypto.throwable;

public class CMSMessageCertificateException extends RuntimeException {

	private static final long serialVersionUID = -1130391105139790739L;

	public CMSMessageCertificateException() {
		super();
	}

	public CMSMessageCertificateException(String message) {
		super(message);
	}

	/**
	 * Keeping the cause preserves the underlying failure's stack trace in the chained output.
	 */
	public CMSMessageCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

	public CMSMessageCertificateException(Throwable cause) {
		super(cause);
	}

}
