/*
 * Payload-free notice that a record set control's sort changed; it carries no column or direction,
 * only the fact of the change. Listeners register via HasRecordSetControlSortChangedEventHandlers,
 * and dispatch calls onRecordSetControlSortChangedEvent on them.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Fired by a record set control when its sort has changed.
 */
public class RecordSetControlSortChangedEvent extends GwtEvent<RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler> {

  /**
   * Key shared by all instances and returned by getAssociatedType, so registration and firing meet
   * on it.
   */
  public static final Type<RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler> TYPE = new Type<RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler>();

  public interface RecordSetControlSortChangedEventHandler extends EventHandler {
    void onRecordSetControlSortChangedEvent(RecordSetControlSortChangedEvent event);
  }

  public interface HasRecordSetControlSortChangedEventHandlers {
    HandlerRegistration addRecordSetControlSortChangedEventHandler(RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler handler);
  }

  @Override
  public Type<RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler handler) {
    // Hands the event itself to the handler; there is nothing else to pass.
    handler.onRecordSetControlSortChangedEvent(this);
  }

}
