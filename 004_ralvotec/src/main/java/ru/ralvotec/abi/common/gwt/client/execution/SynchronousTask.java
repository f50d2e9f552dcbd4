package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest.Task;

/**
 * Runs work inline and reports it through the callback.
 */
public abstract class SynchronousTask<T> implements Task<T> {

	/**
	 * Выполняет {@link #execute()} и передаёт его результат в
	 * {@link AsyncCallback#onSuccess(Object)}.
	 * Любое исключение, брошенное {@link #execute()}, передаётся в
	 * {@link AsyncCallback#onFailure(Throwable)}.
	 */
	@Override
	public void execute(AsyncCallback<T> callback) {
		// Unlike CommandTask this catches every Throwable, errors included.
		try {
			T result = execute();
			// An exception thrown by onSuccess is also routed to onFailure.
			callback.onSuccess(result);
		} catch (Throwable caught) {
			callback.onFailure(caught);
		}
	}

	protected abstract T execute();

}
