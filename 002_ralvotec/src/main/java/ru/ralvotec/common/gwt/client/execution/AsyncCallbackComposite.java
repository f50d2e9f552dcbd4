/*
 * Wraps a required callback so subclasses can react to a result or a failure through overridable
 * hooks, each run before the same value is passed on to the wrapped callback.
 */
package ru.ralvotec.common.gwt.client.execution;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class AsyncCallbackComposite<T> implements AsyncCallback<T> {

  private AsyncCallback<T> delegate;

  public AsyncCallbackComposite(AsyncCallback<T> delegate) {
    Preconditions.checkNotNull(delegate);
    this.delegate = delegate;
  }

  protected void success(T result) {

  }

  protected void failure(Throwable caught) {

  }

  @Override
  public void onFailure(Throwable caught) {
    // The hook runs first, so if it throws, the delegate is never called.
    failure(caught);
    delegate.onFailure(caught);
  }

  @Override
  public void onSuccess(T result) {
    success(result);
    delegate.onSuccess(result);

  }

}
