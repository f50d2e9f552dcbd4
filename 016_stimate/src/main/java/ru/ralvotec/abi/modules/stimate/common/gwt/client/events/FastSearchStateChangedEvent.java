/*
 * A GWT event carrying one flag, shown or hidden; handlers register under TYPE and dispatch passes
 * the event to each of them.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Fired when the fast search field of a grid is shown (active) or hidden.
 */
public class FastSearchStateChangedEvent extends GwtEvent<FastSearchStateChangedEvent.FastSearchStateChangedEventHandler> {

  /**
   * One shared instance identifies this event type wherever handlers are added or events fired.
   */
  public static final Type<FastSearchStateChangedEvent.FastSearchStateChangedEventHandler> TYPE = new Type<FastSearchStateChangedEvent.FastSearchStateChangedEventHandler>();
  private final boolean active;

  public interface FastSearchStateChangedEventHandler extends EventHandler {
    void onFastSearchStateChangedEvent(FastSearchStateChangedEvent event);
  }

  public interface HasFastSearchStateChangedEventHandlers {
    /**
     * Implemented by sources of the event; the returned registration removes the handler.
     */
    HandlerRegistration addFastSearchStateChangedEventHandler(
        FastSearchStateChangedEvent.FastSearchStateChangedEventHandler handler);
  }

  public FastSearchStateChangedEvent(boolean active) {
    this.active = active;
  }

  @Override
  public Type<FastSearchStateChangedEvent.FastSearchStateChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(FastSearchStateChangedEvent.FastSearchStateChangedEventHandler handler) {
    handler.onFastSearchStateChangedEvent(this);
  }

  public boolean isActive() {
    return active;
  }

}
