/*
 * Runs a group of async tasks and signals once all of them have reported. Each added task is
 * wrapped in a BatchTask whose callback stores the outcome in one shared BatchAsyncResult and
 * removes the task from the pending list. When that list empties, a CompleteEvent is fired through
 * a HandlerManager that is created on first use. execute passes the tasks to an ExecutionStrategy;
 * the default one starts every task at once, in the order they were added.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class BatchAsyncRequest {

	public interface Task<T> {
		void execute(AsyncCallback<T> callback);
	}
	
	public interface ExecutionStrategy {
		void execute(List<BatchTask> batchTasks);
	}

	private final static class DefaultExecutionStrategy implements ExecutionStrategy {

		@Override
		public void execute(List<BatchTask> batchTasks) {
			for(BatchTask task: batchTasks) {
				task.getTask().execute(task.getCallback());
			}
		}
		
	}

	private final List<BatchTask> allTasks = new ArrayList<BatchTask>();
	private final List<Task> notHandled = new ArrayList<Task>();
	private final BatchAsyncResult result = new BatchAsyncResult();
	private final ExecutionStrategy executionStrategy;
	private HandlerManager handlerManager;

	public BatchAsyncRequest() {
		this(new DefaultExecutionStrategy());
	}
	
	public BatchAsyncRequest(ExecutionStrategy executionStrategy) {
		this.executionStrategy = executionStrategy;
	}

	private void handleTaskCallback(final Task task, Object value,
			Throwable caught) {
		result.add(task, value, caught);
		// remove uses equals and drops only the first match, so a task added twice completes the
		// batch only after both callbacks, while the result keeps the later outcome.
		notHandled.remove(task);

		if (notHandled.isEmpty()) {
			onComplete(result);
		}
	}

	protected void onComplete(BatchAsyncResult result) {
		enshureHandlers().fireEvent(new CompleteEvent(result));
	}

	protected HandlerManager enshureHandlers() {
		if (handlerManager == null) {
			handlerManager = new HandlerManager(this);
		}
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
		// With no tasks no callback would ever arrive, so completion is signalled at once with the
		// empty result.
		if (allTasks.isEmpty()) {
			onComplete(result);
		} else {
			// The strategy gets a copy, so later add calls do not change the list it iterates.
			executionStrategy.execute(new ArrayList<BatchTask>(allTasks));
		}
	}

	public HandlerRegistration addCompleteHandler(
			CompleteEvent.CompleteHandler handler) {
		// Add handlers before execute: tasks that call back synchronously can complete the batch
		// inside execute, and an event that has already fired is not replayed.
		return enshureHandlers().addHandler(CompleteEvent.TYPE, handler);
	}

}
