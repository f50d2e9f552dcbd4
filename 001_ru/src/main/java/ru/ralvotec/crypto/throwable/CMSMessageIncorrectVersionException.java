/*
 * Unchecked exception signalling an unacceptable CMS message version. Like the other exceptions in
 * this package, it carries only a message and an optional cause.
 */
package ru.ralvotec.crypto.throwable;

/**
 * Неверная версия CMS сообщения 
 *
 */
public class CMSMessageIncorrectVersionException extends RuntimeException {

	private static final long serialVersionUID = 424020300662269538L;

	public CMSMessageIncorrectVersionException() {
		super();
	}

	public CMSMessageIncorrectVersionException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure while adding a version-specific message.
	 */
	public CMSMessageIncorrectVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public CMSMessageIncorrectVersionException(Throwable cause) {
		super(cause);
	}

}
