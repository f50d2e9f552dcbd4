/*
 * Queues batch requests and runs them one after another: each request gets a complete handler that
 * starts the next one, and a new request starts at once only when none is active.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import java.util.LinkedList;
import java.util.Queue;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest.Task;
import ru.ralvotec.abi.common.gwt.client.execution.CompleteEvent.CompleteHandler;

public class SerialRequestExecutor {
	private final Queue<BatchAsyncRequest> requests = new LinkedList<BatchAsyncRequest>();
	private BatchAsyncRequest activeRequest;

	public void execute(BatchAsyncRequest request) {
		request.addCompleteHandler(new CompleteHandler() {
			
			@Override
			public void onComplete(BatchAsyncResult result) {
				executeNext();
			}
		});
		requests.add(request);
		// A batch with no tasks completes inside execute, which calls executeNext again before
		// this call returns.
		if (activeRequest == null) executeNext();
	}
	
	public void execute(Task<?>... tasks) {
		// Builds a serial batch from the given tasks, in argument order.
		BatchAsyncRequest request = new BatchAsyncRequest(new SerialBatchExecutionStrategy());
		for(Task<?> task: tasks) {
			request.add(task);
		}
		execute(request);
	}
	
	private void executeNext() {
		// When the queue is empty, activeRequest becomes null, so the next execute call starts its
		// request straight away.
		activeRequest = requests.poll();
		if (activeRequest != null) activeRequest.execute();
	}
}
