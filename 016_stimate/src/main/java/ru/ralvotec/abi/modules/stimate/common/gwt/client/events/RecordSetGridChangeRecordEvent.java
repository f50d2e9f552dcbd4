/*
 * Tells handlers what happened to a record in a record set grid, as one of four kinds held in the
 * type field and read through getType. Firing routes through dispatch to onRecordChanged on
 * handlers registered via HasRecordSetGridChangeRecordEventHandlers.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Fired by a record set grid when a record is created, saved as new, cancelled or deleted.
 */
public class RecordSetGridChangeRecordEvent extends GwtEvent<RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler> {

  public static final Type<RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler> TYPE = new Type<RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler>();
  /**
   * The event's kind, distinct from TYPE, which keys the event class on the bus.
   */
  private final RecordSetGridChangeRecordEventType type;

  /**
   * Three kinds cover the life of a record being added (created, saved, cancelled) and one covers
   * deletion.
   */
  public enum RecordSetGridChangeRecordEventType {
    createNewRecord, saveNewRecord, cancelNewRecord, deleteRecord
  }

  public interface RecordSetGridChangeRecordEventHandler extends EventHandler {
    void onRecordChanged(RecordSetGridChangeRecordEvent event);
  }

  public interface HasRecordSetGridChangeRecordEventHandlers {
    HandlerRegistration addRecordSetGridChangeRecordEventHandler(
        RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler handler);
  }

  public RecordSetGridChangeRecordEvent(RecordSetGridChangeRecordEventType type) {
    this.type = type;
  }

  @Override
  public Type<RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler handler) {
    handler.onRecordChanged(this);
  }

  public RecordSetGridChangeRecordEventType getType() {
    return type;
  }

}
