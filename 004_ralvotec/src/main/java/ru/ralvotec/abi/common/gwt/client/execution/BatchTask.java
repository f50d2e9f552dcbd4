/*
 * Pairs a task with the callback it must be run with; execution strategies call
 * getTask().execute(getCallback()).
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest.Task;

public class BatchTask {
	private Task task;
	private AsyncCallback callback;

	public BatchTask(Task task, AsyncCallback callback) {
		this.task = task;
		this.callback = callback;
	}

	public Task getTask() {
		return task;
	}

	public AsyncCallback getCallback() {
		return callback;
	}
}
