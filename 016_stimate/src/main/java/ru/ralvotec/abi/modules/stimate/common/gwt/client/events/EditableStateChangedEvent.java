/*
 * GWT event that carries a single editable flag to handlers registered under TYPE through the
 * nested Has interface.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class EditableStateChangedEvent extends GwtEvent<EditableStateChangedEvent.EditableStateChangedEventHandler> {
  public static final Type<EditableStateChangedEventHandler> TYPE = new Type<EditableStateChangedEventHandler>();
  /**
   * Fixed in the constructor, so every handler reads the same value.
   */
  private final boolean editable;

  public interface EditableStateChangedEventHandler extends EventHandler {
    void onEditableStateChangedEvent(EditableStateChangedEvent event);
  }

  public interface HasEditableStateChangedEventHandlers {
    public HandlerRegistration addEditableStateChangedEventHandler(EditableStateChangedEventHandler handler);
  }

  public EditableStateChangedEvent(boolean isEditable) {
    super();
    this.editable = isEditable;
  }

  @Override
  public Type<EditableStateChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(EditableStateChangedEventHandler handler) {
    // The event bus calls this once for each registered handler.
    handler.onEditableStateChangedEvent(this);
  }

  /**
   * @return the editable
   */
  public boolean isEditable() {
    return editable;
  }
}
