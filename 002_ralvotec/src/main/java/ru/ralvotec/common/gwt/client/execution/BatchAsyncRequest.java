/*
 * Collects tasks that each report through a callback, starts them through a pluggable strategy,
 * and fires a CompleteEvent carrying every outcome once the last outstanding task has answered.
 * Each added task gets a wrapping callback that records its value or error in the shared result
 * and drops the task from the pending list. The event fires when that list becomes empty. Register
 * handlers before execute, because an empty batch, or tasks that answer synchronously, complete
 * inside that call.
 */
package ru.ralvotec.common.gwt.client.execution;

import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch asynchronous request. Gathers several independent asynchronous request into single group and fires
 * a {@link CompleteEvent} when all child asynchronous requests are handled.
 * 
 */
public class BatchAsyncRequest {

  public interface ExecutionStrategy {
    void execute(List<BatchTask> batchTasks);
  }

  /**
   * Simple {@link AsyncCallback asynchronous request} executor.
   */
  public interface Task<T> {
    void execute(AsyncCallback<T> callback);
  }

  private static class DefaultExecutionStrategy implements ExecutionStrategy {

    @Override
    public void execute(List<BatchTask> batchTasks) {
      // Starts the tasks one after another in list order; each task decides when its callback
      // runs.
      for (BatchTask task : batchTasks) {
        task.getTask().execute(task.getCallback());
      }
    }

  }

  private final List<BatchTask> allTasks = new ArrayList<>();
  /**
   * Tasks whose callback has not arrived yet; a task added twice needs two callbacks before
   * completion.
   */
  private final List<Task> notHandled = new ArrayList<>();
  private final BatchAsyncResult result = new BatchAsyncResult();
  private final ExecutionStrategy executionStrategy;
  private HandlerManager handlerManager;

  public BatchAsyncRequest() {
    this(new DefaultExecutionStrategy());
  }

  public BatchAsyncRequest(ExecutionStrategy executionStrategy) {
    this.executionStrategy = executionStrategy;
  }

  /**
   * Shared by success and failure: a failure passes a null value and a success passes a null
   * error.
   */
  private void handleTaskCallback(Task task, Object value, Throwable caught) {
    result.add(task, value, caught);
    notHandled.remove(task);
    if (notHandled.isEmpty())
      onComplete(result);
  }

  protected void onComplete(BatchAsyncResult result) {
    enshureHandlers().fireEvent(new CompleteEvent(result));
  }

  protected HandlerManager enshureHandlers() {
    if (handlerManager == null)
      handlerManager = new HandlerManager(this);
    return handlerManager;
  }

  public <T> BatchAsyncRequest add(final Task<T> task) {
    BatchTask asyncTask = new BatchTask(task, new AsyncCallback<T>() {

      @Override
      public void onFailure(Throwable caught) {
        handleTaskCallback(task, null, caught);
      }

      @Override
      public void onSuccess(T value) {
        handleTaskCallback(task, value, null);
      }
    });
    allTasks.add(asyncTask);
    notHandled.add(task);
    return this;
  }

  public void execute() {
    // With no tasks, nothing would ever call back, so completion is fired directly.
    if (allTasks.isEmpty())
      onComplete(result);
    else
      executionStrategy.execute(new ArrayList<>(allTasks));
  }

  public HandlerRegistration addCompleteHandler(CompleteEvent.CompleteHandler handler) {
    return enshureHandlers().addHandler(CompleteEvent.TYPE, handler);
  }

}
