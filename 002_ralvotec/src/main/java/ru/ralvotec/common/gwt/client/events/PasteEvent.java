/*
 * Exposes the browser's paste DOM event as a GWT handler type, dispatched to onPasteEvent.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.HandlerRegistration;

public class PasteEvent extends DomEvent<PasteEvent.PasteEventHandler> {

  public interface HasPasteEventHandlers {
    HandlerRegistration addPasteEventHandler(PasteEventHandler handler);
  }

  public interface PasteEventHandler extends EventHandler {
    void onPasteEvent(final PasteEvent event);
  }

  /**
   * The name ties TYPE to native paste events. GWT reuses the given instance for each one, so
   * handlers should not keep the event after they return.
   */
  public static final Type<PasteEventHandler> TYPE = new Type<PasteEventHandler>("paste", new PasteEvent());

  @Override
  public Type<PasteEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final PasteEventHandler handler) {
    handler.onPasteEvent(this);
  }

}
