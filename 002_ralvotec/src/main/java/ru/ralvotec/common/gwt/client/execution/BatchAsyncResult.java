/*
 * Stores each task's outcome in a batch, either a value or an error, keyed by the task object
 * itself. It answers lookups by task and error checks, and builds one combined exception over all
 * errors.
 */
package ru.ralvotec.common.gwt.client.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of {@link BatchAsyncRequest}
 * 
 */
public class BatchAsyncResult {

  /**
   * Holds object or {@link Throwable} from {@link com.google.gwt.user.client.rpc.AsyncCallback}.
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
      // Unchecked cast: a wrong type parameter fails with a ClassCastException where the caller
      // stores the value.
      return (T) result;
    }

    public Throwable getCaught() {
      return caught;
    }

  }

  /**
   * Lookups depend on the task objects' equals and hashCode; a task recorded twice keeps only its
   * last outcome.
   */
  private Map<BatchAsyncRequest.Task<?>, TaskResult> results = new HashMap<>();

  public void add(BatchAsyncRequest.Task task, Object result, Throwable caught) {
    results.put(task, new TaskResult(result, caught));
  }

  public boolean hasErrors() {
    for (Map.Entry<BatchAsyncRequest.Task<?>, TaskResult> entry : results.entrySet()) {
      if (entry.getValue().getCaught() != null) {
        return true;
      }
    }
    return false;
  }

  public <T> T getResult(BatchAsyncRequest.Task task) {
    // Unknown tasks are rejected rather than returning null, which would look the same as a null
    // success value.
    if (!results.containsKey(task)) {
      throw new IllegalArgumentException("Unknown task");
    }
    return results.get(task).getResult();
  }

  @SuppressWarnings("unchecked")
  public <T> T getCaught(BatchAsyncRequest.Task task) {
    if (!results.containsKey(task)) {
      throw new IllegalArgumentException("Unknown task");
    }
    return (T) results.get(task).getCaught();
  }

  public List<Throwable> getCaughts() {
    List<Throwable> result = new ArrayList<>();
    // Order follows HashMap iteration, not the order in which tasks finished.
    for (Map.Entry<BatchAsyncRequest.Task<?>, TaskResult> entry : results.entrySet()) {
      if (entry.getValue().getCaught() != null) {
        result.add(entry.getValue().getCaught());
      }
    }
    return result;
  }

  public RuntimeException createBatchedCaught(String message) {
    List<Throwable> caughts = getCaughts();
    // Call only when hasErrors is true; otherwise this throws instead of returning.
    if (caughts.isEmpty()) {
      throw new IllegalStateException("Batched async results contains no throwable");
    }
    return new BatchAsyncRequestException(message, caughts.toArray(new Throwable[0]));
  }

  public Map<BatchAsyncRequest.Task<?>, TaskResult> getResults() {
    return Collections.unmodifiableMap(results);
  }
}
