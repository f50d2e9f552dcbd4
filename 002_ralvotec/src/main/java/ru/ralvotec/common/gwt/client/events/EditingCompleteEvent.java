/*
 * Signals that editing has finished, carrying no item and no cancel flag. fire creates a new event
 * and passes it to the source's fireEvent, which invokes dispatch for every handler registered
 * under TYPE, and dispatch forwards the event to onEditingComplete.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class EditingCompleteEvent extends GwtEvent<EditingCompleteEvent.EditingCompleteEventHandler> {
  public interface EditingCompleteEventHandler extends EventHandler {
    void onEditingComplete(final EditingCompleteEvent event);
  }

  public interface HasEditingCompleteEventHandlers extends HasHandlers {
    HandlerRegistration addEditingCompleteHandler(EditingCompleteEvent.EditingCompleteEventHandler handler);
  }

  public EditingCompleteEvent() {
  }

  /**
   * Because this event is not generic, TYPE is returned without the raw cast that the item events
   * need.
   */
  public static final Type<EditingCompleteEventHandler> TYPE = new Type<EditingCompleteEventHandler>();

  public static void fire(final HasEditingCompleteEventHandlers source) {
    if(TYPE!=null) {
      final EditingCompleteEvent event = new EditingCompleteEvent();
      source.fireEvent(event);
    }
  }

  @Override
  public Type<EditingCompleteEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final EditingCompleteEventHandler handler) {
    handler.onEditingComplete(this);
  }

}
