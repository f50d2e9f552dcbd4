/*
 * Unchecked exception for unreadable interval text, unknown element types and bad numbers in a
 * token.
 */
package ru.ralvotec.util.timeinterval;

/**
 * Ошибка обработки строки содержащей интервальные данные
 *
 */
public class TimeIntervalParseErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeIntervalParseErrorException() {
		super();
	}

	/**
	 * TimeInterval's string constructor wraps any failure, this one included, into a new instance
	 * that carries only the message text and not the cause.
	 */
	public TimeIntervalParseErrorException(String message) {
		super(message);
	}

	public TimeIntervalParseErrorException(Throwable cause) {
		super(cause);
	}

	public TimeIntervalParseErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public TimeIntervalParseErrorException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
