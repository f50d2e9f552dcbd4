/*
 * Ignores both the success and the failure of a Void call, so any error passed to it is discarded.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

public class SimpleAsyncCallback implements AsyncCallback<Void> {

	@Override
	public void onFailure(Throwable caught) {
	}

	@Override
	public void onSuccess(Void result) {
	}

}
