/*
 * Lets a subclass react to an RPC outcome before another callback sees it: onSuccess and onFailure
 * first call the success or failure hook, then pass the same value on to the delegate, which the
 * constructor requires to be non-null.
 */
package ru.ralvotec.abi.common.gwt.client;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class AsyncCallbackComposite<T> implements AsyncCallback<T> {
	private AsyncCallback<T> delegate;

	public AsyncCallbackComposite(AsyncCallback<T> delegate) {
		Preconditions.checkNotNull(delegate);
		this.delegate = delegate;
	}

	protected void success(T result) {
	}

	protected void failure(Throwable caught) {
	}

	@Override
	public void onFailure(Throwable caught) {
		// The hook runs first, so if it throws, the delegate is never told of the outcome.
		failure(caught);
		delegate.onFailure(caught);
	}

	@Override
	public void onSuccess(T result) {
		success(result);
		delegate.onSuccess(result);
	}

}
