/*
 * Signals that a data load is about to start; the event carries no payload and cannot be
 * cancelled. dispatch calls onBeforeDataLoadEvent on each handler registered under TYPE.
 * HasBeforeDataLoadEventHandlers does not extend HasHandlers and the class has no fire helper, so
 * callers construct the event and fire it themselves.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class BeforeDataLoadEvent extends GwtEvent<BeforeDataLoadEvent.BeforeDataLoadEventHandler> {
  public interface BeforeDataLoadEventHandler extends EventHandler {
    void onBeforeDataLoadEvent(final BeforeDataLoadEvent event);
  }

  public interface HasBeforeDataLoadEventHandlers {
    HandlerRegistration addBeforeDataLoadEventHandler(BeforeDataLoadEvent.BeforeDataLoadEventHandler handler);
  }

  public BeforeDataLoadEvent() {
  }

  public static final Type<BeforeDataLoadEventHandler> TYPE = new Type<BeforeDataLoadEventHandler>();

  @Override
  public Type<BeforeDataLoadEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final BeforeDataLoadEventHandler handler) {
    handler.onBeforeDataLoadEvent(this);
  }

}
