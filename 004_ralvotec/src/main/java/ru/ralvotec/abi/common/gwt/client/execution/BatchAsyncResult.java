/*
 * Holds the outcome of each task in a batch; BatchAsyncRequest adds an entry as each callback
 * arrives. Callers read results or errors by task, check for any error, or gather all errors into
 * one BatchAsyncRequestException.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest.Task;

public class BatchAsyncResult {

	/**
	 * One task's outcome; on failure result is null and caught holds the error.
	 */
	public static class TaskResult {
		private final Object result;
		private final Throwable caught;

		public TaskResult(Object result, Throwable caught) {
			this.result = result;
			this.caught = caught;
		}

		@SuppressWarnings("unchecked")
		public <T> T getResult() {
			return (T) result;
		}

		public Throwable getCaught() {
			return caught;
		}
	}

	/**
	 * The map is keyed by the task object itself and is not ordered, so getCaughts returns errors
	 * in hash order, not in the order the tasks were added.
	 */
	private Map<Task<?>, TaskResult> results = new HashMap<Task<?>, TaskResult>();

	public void add(Task task, Object result, Throwable caught) {
		// Adding the same task again replaces its earlier outcome.
		results.put(task, new TaskResult(result, caught));
	}
	
	public boolean hasErrors() {
		for(Map.Entry<Task<?>, TaskResult> entry : results.entrySet()) {
			if (entry.getValue().getCaught() != null) return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T> T getResult(Task task) {
		if (!results.containsKey(task))
			throw new IllegalArgumentException("Unknown task");
		return (T) results.get(task).getResult();
	}

	@SuppressWarnings("unchecked")
	public <T> T getCaught(Task task) {
		if (!results.containsKey(task))
			throw new IllegalArgumentException("Unknown task");
		return (T) results.get(task).getCaught();
	}
	
	public List<Throwable> getCaughts() {
		List<Throwable> result = new ArrayList<Throwable>();
		
		for(Map.Entry<Task<?>, TaskResult> entry : results.entrySet()) {
				if (entry.getValue().getCaught() != null) {
					result.add(entry.getValue().getCaught());
			}
		}
		
		return result;
	}

	/**
	 * Call this only after hasErrors() is true; with no errors it throws IllegalStateException.
	 * The exception is returned, not thrown, so the caller must throw it.
	 */
	public RuntimeException createBatchedCaught(String message) {
		List<Throwable> caughts = getCaughts();
		if (caughts.isEmpty()) {
			throw new IllegalStateException("Batched async results contains no throwable");
		}
		return new BatchAsyncRequestException(message, caughts.toArray(new Throwable[0]));		
	}

	public Map<Task<?>, TaskResult> getResults() {
		// A read-only view that still shows outcomes added after this call.
		return Collections.unmodifiableMap(results);
	}
}
