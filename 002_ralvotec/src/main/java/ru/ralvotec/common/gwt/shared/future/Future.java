/*
 * Declares a chainable asynchronous-result API: handlers for success and failure, transforms
 * through map and flatMap, and masking the UI while a result is pending. The base class only
 * stores a value passed to of and returns it from get and getResult. Every callback, transform and
 * mask method here throws UnsupportedOperationException; FutureImpl overrides them and keeps its
 * own result.
 */
package ru.ralvotec.common.gwt.shared.future;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.ralvotec.common.gwt.shared.future.util.Try;

public class Future<T> {
	
	/**
	 * Set only by the private constructor; the public no-argument constructor leaves it null.
	 */
	private T result;

	public Future() {
	}

	private Future(T result) {
		this.result = result;
	}

	public static <T> Future<T> of(final T value) {
		return new Future<T>(value);
	}

	/**
	 * Handlers registered through onComplete receive the outcome as a Try, holding either a value
	 * or a cause.
	 */
	public void onComplete(final Consumer<Try<T>> consumer) {
		throw new UnsupportedOperationException();
	}

	public void handle(final Consumer<Throwable> errorHandler, final Consumer<T> successHandler) {
		throw new UnsupportedOperationException();
	}

	public Future<T> handle(final BiConsumer<Throwable, T> handler) {
		throw new UnsupportedOperationException();
	}

	public void forEach(final Consumer<T> consumer) {
		throw new UnsupportedOperationException();
	}

	public <R> Future<R> map(final Function<T, R> function) {
		throw new UnsupportedOperationException();
	}

	public <R> Future<R> flatMap(final Function<T, Future<R>> function) {
		throw new UnsupportedOperationException();
	}

	public T get() {
		return this.result;
	}

	public T getResult() {
		return this.result;
	}

	public Future<T> delegate(final AsyncCallback<T> callback) {
		throw new UnsupportedOperationException();
	}

	public Future<T> mask() {
		throw new UnsupportedOperationException();
	}

	public Future<T> mask(final Object target) {
		throw new UnsupportedOperationException();
	}

	public Future<T> mask(final Object target, final String message) {
		throw new UnsupportedOperationException();
	}

	public Future<T> mask(final String message) {
		throw new UnsupportedOperationException();
	}

	public Future<T> success(final Consumer<T> successHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Takes a VoidConsumer, for success handlers that need no value.
	 */
	public Future<T> successEmpty(final VoidConsumer consumer) {
		throw new UnsupportedOperationException();
	}

	public Future<T> failure(final Consumer<Throwable> errorHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Yields a Future whose value is null, for results with no data; FutureImpl declares its own
	 * empty, which builds a completed success.
	 */
	public static Future<Void> empty() {
		return of(null);
	}

	public Future<T> quiet() {
		throw new UnsupportedOperationException();
	}

}
