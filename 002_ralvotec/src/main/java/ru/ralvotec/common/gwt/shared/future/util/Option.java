package ru.ralvotec.common.gwt.shared.future.util;

import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * Value that may be absent: either empty or holding one value (which may be null).
 */
public final class Option<T> {

	private static final Option<?> EMPTY = new Option<>(false, null);

	private final boolean defined;
	private final T value;

	private Option(final boolean defined, final T value) {
		this.defined = defined;
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> getEmpty() {
		return (Option<T>) EMPTY;
	}

	public static <T> Option<T> create(final T value) {
		return new Option<>(true, value);
	}

	/**
	 * Runs the consumer with the value; does nothing when empty.
	 */
	public void forEach(final Consumer<T> consumer) {
		if (defined) {
			consumer.accept(value);
		}
	}

	/**
	 * Fails with NoSuchElementException when empty.
	 */
	public T get() {
		if (!defined) {
			throw new NoSuchElementException("Option is empty");
		}
		return value;
	}
}
