/*
 * Exposes the browser's focusout DOM event as a GWT handler type, dispatched to onFocusOutEvent.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.HandlerRegistration;

public class FocusOutEvent extends DomEvent<FocusOutEvent.FocusOutHandler> {

  public interface HasFocusOutHandlers {
    HandlerRegistration addFocusOutHandler(FocusOutHandler handler);
  }

  public interface FocusOutHandler extends EventHandler {
    void onFocusOutEvent(final FocusOutEvent event);
  }

  /**
   * The name ties TYPE to native focusout events. GWT reuses the given instance for each one, so
   * handlers should not keep the event after they return.
   */
  public static final Type<FocusOutHandler> TYPE = new Type<FocusOutHandler>("focusout", new FocusOutEvent());

  @Override
  public Type<FocusOutHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final FocusOutHandler handler) {
    handler.onFocusOutEvent(this);
  }

}
