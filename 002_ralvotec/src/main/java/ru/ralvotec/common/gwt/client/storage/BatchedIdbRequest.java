/*
 * Gathers several IndexedDB requests into one callback. Each request passed to add is tied to a
 * storage key and gets success and error handlers. When a request settles, its outcome is recorded
 * as a Result and the request leaves the waiting map. The callback fires once, and only when
 * start() has been called and no requests are pending. So every request must be added before
 * start, or the batch may finish early. Results are listed in the order requests settle, not the
 * order they were added.
 */
package ru.ralvotec.common.gwt.client.storage;

import elemental2.core.Function;
import elemental2.dom.Event;
import elemental2.dom.EventTarget;
import elemental2.indexeddb.IDBRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jsinterop.base.Js;

class BatchedIdbRequest {

  /**
   * The outcome of one request. A success carries request.result and an error carries
   * request.error, each with its key.
   */
  static class Result {
    private boolean success;
    private Object result;
    private Object error;
    private String key;

    private Result(String key, boolean success, Object result, Object error) {
      this.key = key;
      this.success = success;
      this.result = result;
      this.error = error;
    }

    public static Result success(String key, Object result) {
      return new Result(key, true, result, null);
    }

    public static Result error(String key, Object error) {
      return new Result(key, false, null, error);
    }

    public boolean isSuccess() {
      return success;
    }

    public Object getValue() {
      return result;
    }

    public Object getError() {
      return error;
    }

    public String getKey() {
      return key;
    }
  }

  public static class BatchedIdbResponse {
    /**
     * The map from request to result is filled here, but only the ordered list is exposed.
     */
    private Map<IDBRequest, Result> results = new HashMap<>();
    private List<Result> resultsList = new ArrayList<>();

    public List<Result> getResults() {
      return resultsList;
    }

    void registerResult(IDBRequest request, Result result) {
      results.put(request, result);
      resultsList.add(result);
    }
  }

  /**
   * Maps each unsettled request to its key. An empty map, together with started, is what allows
   * completion.
   */
  private Map<IDBRequest, String> waitingResult = new HashMap<>();
  private boolean started;
  private final Consumer<BatchedIdbResponse> asyncCallback;
  private BatchedIdbResponse response;
  /**
   * Set before the callback runs, so a later start() or maybeComplete() cannot fire it a second
   * time.
   */
  private boolean completed;

  <T> BatchedIdbRequest(Consumer<BatchedIdbResponse> asyncCallback) {
    this.asyncCallback = asyncCallback;

    response = new BatchedIdbResponse();
  }

  public void add(String key, IDBRequest request) {
    waitingResult.put(request, key);

    // These assignments replace any handlers the request already had.
    request.onsuccess = this::handleSuccess;
    request.onerror = this::handleError;
  }

  public void start() {
    started = true;

    // This covers requests that all settled before start, and batches with no requests. In the
    // second case the callback gets an empty response.
    maybeComplete();
  }

  private Object handleSuccess(Event e) {
    return handleReguestResult(e, false);
  }

  private Object handleError(Event e) {
    return handleReguestResult(e, true);
  }

  private Object handleReguestResult(Event e, boolean error) {
    if (isIDBRequest(e.target)) {
      IDBRequest request = (IDBRequest) Js.uncheckedCast(e.target);

      // The key is read before the request is removed. A request that was never added yields a
      // null key in its Result.
      String key = waitingResult.get(request);
      // The handlers are cleared so that a request cannot be recorded twice.
      request.onerror = null;
      request.onsuccess = null;

      if (error) {
        response.registerResult(request, Result.error(key, request.error));
      } else {
        response.registerResult(request, Result.success(key, request.result));
      }

      waitingResult.remove(request);

      maybeComplete();
    }

    return null;
  }

  private void maybeComplete() {
    if (!completed
        && waitingResult.isEmpty()
        && started) {
      completed = true;
      complete();
    }
  }

  private void complete() {
    // A null callback is allowed; the batch then completes silently.
    if (asyncCallback != null) {
      asyncCallback.accept(response);
    }
  }

  private boolean isIDBRequest(EventTarget target) {
    if (target == null) {
      return false;
    }

    if (target instanceof IDBRequest) {
      return true;
    }

    // Fallback for requests whose instanceof check fails: compare constructor name
    Function constructor =
        (Function) Js.asAny(Js.asPropertyMap(target).get("constructor")).cast();

    if ((constructor != null) && (constructor.name == "IDBRequest")) {
      return true;
    }

    return false;
  }

}
