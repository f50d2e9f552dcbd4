/*
 * Runs the tasks of one batch in order, starting each only after the one before has succeeded. On
 * the first failure the remaining tasks are not run; each gets a BatchAsyncTaskSkippedException
 * instead, so the batch still receives a callback for every task.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest.ExecutionStrategy;

public class SerialBatchExecutionStrategy implements ExecutionStrategy {
	
	private Queue<BatchTask> queue = new LinkedList<BatchTask>();
	
	protected void executeTask(final BatchTask task) {
		task.getTask().execute(new AsyncCallback() {
			
			@Override
			public void onSuccess(Object result) {
				try {
					task.getCallback().onSuccess(result);
				} finally {
					// The next task starts in finally, so it still runs if the batch's own
					// callback throws; tasks that call back synchronously nest these calls on the
					// stack.
					if (!queue.isEmpty()) {
						executeTask(queue.poll());
					}
				}
			}
			
			@Override
			public void onFailure(Throwable caught) {
				try {
					task.getCallback().onFailure(caught);
				} finally {
					while (!queue.isEmpty()) {
						BatchTask leftTask = queue.poll();
						// The original failure becomes the cause of each skip error.
						leftTask.getCallback().onFailure(new BatchAsyncTaskSkippedException(caught));
					}
				}
			}
		});
	}

	@Override
	public void execute(List<BatchTask> batchTasks) {
		// The queue is shared state, so one instance serves only one batch at a time; a new call
		// drops anything left from the previous batch.
		queue.clear();
		if (batchTasks == null || batchTasks.isEmpty()) return;
		
		queue.addAll(batchTasks);
		
		executeTask(queue.poll());
	}

}
