/*
 * Lets an RPC that returns an array feed a callback that expects a List: failures pass straight
 * through, a null array arrives as null, and any other array arrives as a list view.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.List;

public class ArrayToListAsyncCallbackAdapter<T> implements AsyncCallback<T[]> {
	private final AsyncCallback<List<T>> delegate;

	public ArrayToListAsyncCallbackAdapter(AsyncCallback<List<T>> delegate) {
		this.delegate = delegate;
	}

	public static <T> AsyncCallback<T[]> of(AsyncCallback<List<T>> callback) {
		return new ArrayToListAsyncCallbackAdapter<T>(callback);
	}

	@Override
	public void onFailure(Throwable caught) {
		delegate.onFailure(caught);
	}

	@Override
	public void onSuccess(T[] result) {
		if (result == null) {
			delegate.onSuccess(null);
		} else {
			// Arrays.asList gives a fixed-size list backed by the array, so add or remove on it
			// throws.
			delegate.onSuccess(Arrays.asList(result));
		}
	}

}
