/*
 * Unchecked exception thrown when a token contains none of the notation's unit letters.
 */
package ru.ralvotec.util.timeinterval;

/**
 * обработчик не найденных нотаций
 *
 */
public class TimeIntervalNotationNotFound extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeIntervalNotationNotFound() {
		super();
	}

	/**
	 * TimeInterval's string constructor catches this and joins the next token to the current one,
	 * so 1 D is read as 1D; only leftover unmatched text ends in a parse error.
	 */
	public TimeIntervalNotationNotFound(String message) {
		super(message);
	}

	public TimeIntervalNotationNotFound(Throwable cause) {
		super(cause);
	}

	public TimeIntervalNotationNotFound(String message, Throwable cause) {
		super(message, cause);
	}

	public TimeIntervalNotationNotFound(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
