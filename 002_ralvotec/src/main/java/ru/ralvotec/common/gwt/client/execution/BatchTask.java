/*
 * Pairs a task with the callback it must run with; the execution strategy passes that callback to
 * the task's execute method.
 */
package ru.ralvotec.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Simple holder for {@link BatchAsyncRequest.Task task} and {@link AsyncCallback callback}.
 * 
 */
public class BatchTask {
  private BatchAsyncRequest.Task task;
  private AsyncCallback callback;

  public BatchTask(BatchAsyncRequest.Task task, AsyncCallback callback) {
    this.task = task;
    this.callback = callback;
  }

  public BatchAsyncRequest.Task getTask() {
    return task;
  }

  public AsyncCallback getCallback() {
    return callback;
  }

}
