/*
 * GWT event with no payload. Handlers register under the shared TYPE key, and firing the event
 * makes GWT call dispatch, which passes the event to each handler's onCancel.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

/**
 * Event fired when the user cancels an action (a dialog or an editor).
 */
public class CancelEvent extends GwtEvent<CancelEvent.CancelEventHandler> {
  public interface CancelEventHandler extends EventHandler {
    void onCancel(CancelEvent event);
  }

  public interface HasCancelEventHandlers extends HasHandlers {
    HandlerRegistration addCancelHandler(CancelEventHandler handler);
  }

  /**
   * One key shared by every CancelEvent and returned by getAssociatedType.
   */
  public static final Type<CancelEventHandler> TYPE = new Type<CancelEventHandler>();

  @Override
  public Type<CancelEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final CancelEventHandler handler) {
    handler.onCancel(this);
  }
}
