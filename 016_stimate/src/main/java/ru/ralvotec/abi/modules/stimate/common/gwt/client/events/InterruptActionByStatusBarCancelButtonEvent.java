/*
 * Signal-only event with no payload: firing it makes dispatch call
 * onInterruptActionByStatusBarCancelButton on each handler registered under TYPE.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user presses the cancel button of the progress bar in the status bar.
 */
public class InterruptActionByStatusBarCancelButtonEvent
    extends GwtEvent<InterruptActionByStatusBarCancelButtonEvent.InterruptActionByStatusBarCancelButtonEventHandler> {

  /**
   * Single key shared by every instance; registrations and firings must both use it for a handler
   * to be reached.
   */
  public static final Type<InterruptActionByStatusBarCancelButtonEvent.InterruptActionByStatusBarCancelButtonEventHandler> TYPE = new Type<InterruptActionByStatusBarCancelButtonEvent.InterruptActionByStatusBarCancelButtonEventHandler>();

  public interface InterruptActionByStatusBarCancelButtonEventHandler extends EventHandler {
    void onInterruptActionByStatusBarCancelButton(InterruptActionByStatusBarCancelButtonEvent event);
  }

  @Override
  public Type<InterruptActionByStatusBarCancelButtonEvent.InterruptActionByStatusBarCancelButtonEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(InterruptActionByStatusBarCancelButtonEvent.InterruptActionByStatusBarCancelButtonEventHandler handler) {
    // Passes the event itself, though it carries no data beyond its type.
    handler.onInterruptActionByStatusBarCancelButton(this);
  }

}
