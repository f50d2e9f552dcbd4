/*
 * Holds a computed value. get and toOption return it, and a null value still gives a defined
 * Option. getCause fails because a success has no cause.
 */
package ru.ralvotec.common.gwt.shared.future.util;

/**
 * Successful result of a computation.
 */
public final class Success<T> implements Try<T> {

	private final T value;

	public Success(final T value) {
		this.value = value;
	}

	@Override
	public Option<T> toOption() {
		return Option.create(value);
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public Throwable getCause() {
		throw new UnsupportedOperationException("Success has no cause");
	}
}
