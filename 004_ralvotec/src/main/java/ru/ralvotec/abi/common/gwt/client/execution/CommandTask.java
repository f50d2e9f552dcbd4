package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest.Task;

/**
 * Wraps a void action; runtime exceptions become onFailure, while errors still propagate.
 */
public abstract class CommandTask implements Task<Void> {

	@Override
	public void execute(AsyncCallback<Void> callback) {
		try {
			execute();
		} catch (RuntimeException t) {
			callback.onFailure(t);
			return;
		}
		// If onSuccess throws a RuntimeException, it propagates to the caller.
		callback.onSuccess(null);
	}

	public abstract void execute();

}
