package ru.ralvotec.common.gwt.shared.future.util;

/**
 * Failed result of a computation, holding its cause.
 */
public final class Failure<T> implements Try<T> {

	private final Throwable cause;

	public Failure(final Throwable cause) {
		this.cause = cause;
	}

	@Override
	public Option<T> toOption() {
		return Option.getEmpty();
	}

	@Override
	public boolean isSuccess() {
		return false;
	}

	/**
	 * Rethrows the cause: unchecked causes as they are, checked ones wrapped in a RuntimeException.
	 */
	@Override
	public T get() {
		if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		throw new RuntimeException(cause);
	}

	@Override
	public Throwable getCause() {
		return cause;
	}
}
