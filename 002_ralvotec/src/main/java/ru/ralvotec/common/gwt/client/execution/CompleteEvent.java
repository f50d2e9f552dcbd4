/*
 * GWT event that carries a finished batch's result to each registered complete handler; TYPE is
 * the single key under which handlers are registered and the event is routed.
 */
package ru.ralvotec.common.gwt.client.execution;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when all gathered tasks are complete.
 * 
 * 
 */
public class CompleteEvent extends GwtEvent<CompleteEvent.CompleteHandler> {

  public interface CompleteHandler extends EventHandler {
    void onComplete(BatchAsyncResult result);
  }

  /**
   * Object identified event dispatcher.
   */
  public final static Type<CompleteHandler> TYPE = new Type<>();

  private final BatchAsyncResult result;

  public CompleteEvent(BatchAsyncResult result) {
    this.result = result;
  }

  @Override
  public Type<CompleteHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(CompleteHandler handler) {
    // Every handler receives the same result object.
    handler.onComplete(result);
  }

}
