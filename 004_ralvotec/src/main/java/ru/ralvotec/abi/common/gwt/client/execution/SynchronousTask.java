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
		T result;
		try {
			result = execute();
		} catch (Throwable caught) {
			callback.onFailure(caught);
			return;
		}
		// An exception thrown by onSuccess propagates to the caller.
		callback.onSuccess(result);
	}

	protected abstract T execute();

}
