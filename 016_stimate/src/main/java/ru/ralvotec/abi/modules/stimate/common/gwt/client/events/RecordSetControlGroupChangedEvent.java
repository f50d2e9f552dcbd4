/*
 * Payload-free notice that a record set control's grouping changed. A control exposes
 * HasRecordSetControlGroupChangedEventHandlers so listeners can register, and firing routes
 * through dispatch to onRecordSetControlGroupChangedEvent.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Fired by a record set control when its row grouping has changed.
 */
public class RecordSetControlGroupChangedEvent extends GwtEvent<RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler> {

  /**
   * Shared key: getAssociatedType returns it for every instance, which is how the bus matches this
   * event to handlers added under it.
   */
  public static final Type<RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler> TYPE = new Type<RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler>();

  public interface RecordSetControlGroupChangedEventHandler extends EventHandler {
    void onRecordSetControlGroupChangedEvent(RecordSetControlGroupChangedEvent event);
  }

  /**
   * Implemented by sources of the event; the returned registration lets the caller remove its
   * handler later.
   */
  public interface HasRecordSetControlGroupChangedEventHandlers {
    HandlerRegistration addRecordSetControlGroupChangedEventHandler(RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler handler);
  }

  @Override
  public Type<RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler handler) {
    handler.onRecordSetControlGroupChangedEvent(this);
  }

}
