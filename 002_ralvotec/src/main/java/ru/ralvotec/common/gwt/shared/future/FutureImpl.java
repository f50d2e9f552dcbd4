/*
 * Completes a future with a success value or a failure cause held as a Try, and runs callbacks
 * registered before or after completion. All handler methods go through onComplete, which replays
 * a stored result at once and also queues the callback for later completion. map and flatMap
 * create new FutureImpl instances that this one's outcome completes. A failure on a future with no
 * error handler is also passed to the global handler in FutureConfiguration, and mask dims the UI
 * until completion.
 */
package ru.ralvotec.common.gwt.shared.future;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.ralvotec.common.gwt.shared.future.util.Failure;
import ru.ralvotec.common.gwt.shared.future.util.Option;
import ru.ralvotec.common.gwt.shared.future.util.Success;
import ru.ralvotec.common.gwt.shared.future.util.Try;
import ru.ralvotec.common.shared.Functions;

public class FutureImpl<T> extends Future<T> {

	private List<Consumer<Try<T>>> completeFunctions;

	/**
	 * Empty while pending; once set, it is replayed to each callback added afterwards.
	 */
	private Option<Try<T>> result;

	/**
	 * While false, completeWithFailure also reports the cause to the global handler.
	 */
	private boolean hasErrorHandler;

	public FutureImpl() {
		this.completeFunctions = new ArrayList<>();
		this.result = Option.getEmpty();
	}

	public static <T> Future<T> of(final T result) {
		final FutureImpl<T> future = new FutureImpl<>();
		future.result = Option.create(new Success<T>(result));
		return future;
	}

	/**
	 * Sets the result directly instead of calling completeWithFailure, so the global handler is
	 * not called.
	 */
	public static <T> Future<T> ofError(final Throwable cause) {
		final FutureImpl<T> future = new FutureImpl<>();
		future.result = Option.create(new Failure<T>(cause));
		return future;
	}

	public static Future<Void> empty() {
		final FutureImpl<Void> future = new FutureImpl<>();
		future.result = Option.create(new Success<>(null));
		return future;
	}

	public void completeWithResult(final Try<T> result) {
		this.result = Option.create(result);
		// Callbacks run in registration order, synchronously on the completing caller's thread.
		for (final Consumer<Try<T>> completeFunction : this.completeFunctions) {
			completeFunction.accept(result);
		}
	}

	public void completeWithSuccess(final T result) {
		this.completeWithResult(new Success<>(result));
	}

	public void completeWithFailure(final Throwable ex) {
		// The global handler runs before the callbacks, and only if failure, handle, delegate or
		// quiet was called before completion did not happen.
		if (!this.hasErrorHandler && FutureConfiguration.getErrorHandler() != null) {
			FutureConfiguration.getErrorHandler().handle(ex);
		}
		this.completeWithResult(new Failure<>(ex));
	}

	@Override
	public void onComplete(final Consumer<Try<T>> consumer) {
		this.result.forEach(consumer::accept);
		this.completeFunctions.add(consumer);
	}

	@Override
	public void handle(final Consumer<Throwable> errorHandler, final Consumer<T> successHandler) {
		Preconditions.checkNotNull(errorHandler);
		Preconditions.checkNotNull(successHandler);
		// Registering here counts as handling errors, so later failures skip the global handler.
		this.hasErrorHandler = true;
		this.onComplete(result -> {
			if (result.isSuccess()) {
				successHandler.accept(result.get());
			} else {
				errorHandler.accept(result.getCause());
			}
		});

	}

	@Override
	public Future<T> handle(final BiConsumer<Throwable, T> handler) {
		Preconditions.checkNotNull(handler);
		this.hasErrorHandler = true;
		this.onComplete(result -> {
			if (result.isSuccess()) {
				// A null first argument means success; the value itself may also be null.
				handler.accept(null, result.get());
			} else {
				handler.accept(result.getCause(), null);
			}
		});
		return this;
	}

	@Override
	public Future<T> success(final Consumer<T> successHandler) {
		Preconditions.checkNotNull(successHandler);
		// Does not set hasErrorHandler, so a failure still reaches the global handler.
		this.onComplete(result -> {
			if (result.isSuccess()) {
				successHandler.accept(result.get());
			}
		});
		return this;
	}

	@Override
	public Future<T> successEmpty(final VoidConsumer consumer) {
		Preconditions.checkNotNull(consumer);
		this.onComplete(result -> {
			if (result.isSuccess()) {
				consumer.call();
			}
		});
		return this;
	}

	@Override
	public Future<T> failure(final Consumer<Throwable> errorHandler) {
		Preconditions.checkNotNull(errorHandler);
		this.hasErrorHandler = true;
		this.onComplete(result -> {
			if (!result.isSuccess()) {
				errorHandler.accept(result.getCause());
			}
		});
		return this;
	}

	@Override
	public void forEach(final Consumer<T> consumer) {
		this.onComplete(result -> {
			if (result.isSuccess()) {
				consumer.accept(result.get());
			}
		});
	}

	@Override
	public <R> Future<R> map(final Function<T, R> function) {
		final FutureImpl<R> future = new FutureImpl<>();
		// A RuntimeException from the function fails the new future; other throwables propagate to
		// the completing caller. If this future is already complete, the new one completes inside
		// this call, before the caller can attach a failure handler, so such a failure also
		// reaches the global handler.
		this.onComplete(result -> {
			if (result.isSuccess()) {
				final R mapped;
				try {
					mapped = function.apply(result.get());
				} catch (final RuntimeException ex) {
					future.completeWithFailure(ex);
					return;
				}
				future.completeWithSuccess(mapped);
			} else {
				future.completeWithFailure(result.getCause());
			}
		});
		return future;
	}

	@Override
	public <R> Future<R> flatMap(final Function<T, Future<R>> function) {
		final FutureImpl<R> mapped = new FutureImpl<>();
		this.onComplete(result -> {
			if (result.isSuccess()) {
				final Future<R> f;
				try {
					f = function.apply(result.get());
				} catch (final RuntimeException ex) {
					mapped.completeWithFailure(ex);
					return;
				}
				// completeWithResult skips completeWithFailure, so an inner failure is not passed
				// to the global handler here.
				f.onComplete(mapped::completeWithResult);
			} else {
				mapped.completeWithFailure(result.getCause());
			}
		});
		return mapped;
	}

	@Override
	public Future<T> mask() {
		return mask(null, null);
	}

	@Override
	public Future<T> mask(final Object target) {
		return mask(target, null);
	}

	@Override
	public Future<T> mask(final String message) {
		return mask(null, message);
	}

	@Override
	public Future<T> mask(final Object target, final String message) {
		// The strategy is looked up again at completion, so replacing it in between unmasks with
		// the new one.
		FutureConfiguration.getMaskStrategy().mask(target, message);
		this.onComplete(result -> FutureConfiguration.getMaskStrategy().unmask(target));
		return this;
	}

	@Override
	public T get() {
		// Meaningful only once the future has completed.
		return this.result.get().get();
	}

	@Override
	public Future<T> delegate(final AsyncCallback<T> callback) {
		Preconditions.checkNotNull(callback);
		this.hasErrorHandler = true;
		this.handle(callback::onFailure, callback::onSuccess);
		return this;
	}

	@Override
	public Future<T> quiet() {
		// The no-op handler marks failures as handled, so they skip the global handler and are
		// dropped.
		return this.failure(Functions.noOpConsumer());
	}

}
