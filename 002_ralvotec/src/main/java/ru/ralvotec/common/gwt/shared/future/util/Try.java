/*
 * Represents an outcome as either a value or a failure cause, implemented by Success and Failure.
 * The default methods build new Try values from isSuccess, get and getCause, and turn exceptions
 * thrown along the way into a Failure.
 */
package ru.ralvotec.common.gwt.shared.future.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Try<T> {

	static <R> Try<R> create(final Supplier<R> supplier) {
		try {
			return new Success<>(supplier.get());
		} catch (final Throwable e) {
			return new Failure<>(e);
		}
	}

	/**
	 * Catches only Exception, so an Error from the function propagates; create and flatMap catch
	 * any Throwable.
	 */
	default <R> Try<R> map(final Function<T, R> function) {
		if (isSuccess()) {
			try {
				return new Success<>(function.apply(get()));
			} catch (final Exception e) {
				return new Failure<>(e);
			}
		} else {
			return new Failure<>(getCause());
		}
	}

	default <E> Function<E, Void> consumerToFunction(final Consumer<E> consumer) {
		return new Function<E, Void>() {
			@Override
			public Void apply(final E e) {
				consumer.accept(e);
				return null;
			}
		};
	}

	/**
	 * Runs the consumer through map and discards the result, so an exception it throws ends up in
	 * a Failure that is dropped.
	 */
	default <R> void forEach(final Consumer<T> consumer) {
		this.map(consumerToFunction(consumer));
	}

	default <R> Try<R> flatMap(final Function<T, Try<R>> function) {
		if (isSuccess()) {
			try {
				final Try<R> result = function.apply(get());
				if (result.isSuccess()) {
					return new Success<>(result.get());
				} else {
					return new Failure<>(result.getCause());
				}
			} catch (final Throwable e) {
				return new Failure<>(e);
			}
		} else {
			return new Failure<>(getCause());
		}
	}

	Option<T> toOption();

	boolean isSuccess();

	T get();

	Throwable getCause();
}
