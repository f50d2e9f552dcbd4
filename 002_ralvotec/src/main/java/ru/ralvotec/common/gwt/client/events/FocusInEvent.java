/*
 * Exposes the browser's focusin DOM event as a GWT handler type, dispatched to onFocusInEvent.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.HandlerRegistration;

public class FocusInEvent extends DomEvent<FocusInEvent.FocusInHandler> {

  public interface HasFocusInHandlers {
    HandlerRegistration addFocusInHandler(FocusInHandler handler);
  }

  public interface FocusInHandler extends EventHandler {
    void onFocusInEvent(final FocusInEvent event);
  }

  /**
   * The name ties TYPE to native focusin events. GWT reuses the given instance for each one, so
   * handlers should not keep the event after they return.
   */
  public static final Type<FocusInHandler> TYPE = new Type<FocusInHandler>("focusin", new FocusInEvent());

  @Override
  public Type<FocusInHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final FocusInHandler handler) {
    handler.onFocusInEvent(this);
  }

}
