/*
 * GWT event with no payload for a down-arrow key press on the last row of a grid; it relies on the
 * implicit no-argument constructor, and handlers learn only that it happened.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class DownArrowKeydownInGridOnLastRowEvent
    extends GwtEvent<DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler> {

  /**
   * One type key shared by all instances; handlers registered under it receive every fired event.
   */
  public static final Type<DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler> TYPE = new Type<DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler>();

  public interface DownArrowKeydownInGridOnLastRowEventHandler extends EventHandler {
    void onDownArrowKeydownInGridOnLastRowEvent(DownArrowKeydownInGridOnLastRowEvent event);
  }

  @Override
  public Type<DownArrowKeydownInGridOnLastRowEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(DownArrowKeydownInGridOnLastRowEventHandler handler) {
    // The event bus calls this once for each handler registered under TYPE.
    handler.onDownArrowKeydownInGridOnLastRowEvent(this);
  }

  public interface HasDownArrowKeydownInGridOnLastRowEventHandlers {
    public HandlerRegistration addDownArrowKeydownInGridOnLastRowEventHandler(
        DownArrowKeydownInGridOnLastRowEventHandler handler);
  }

}
