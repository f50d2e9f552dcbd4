/*
 * Payload-free notice that a record set control reloaded its data. Listeners register through
 * HasRecordSetControlReloadEventHandlers, and dispatch calls onRecordSetControlReloadEvent on each
 * handler found under TYPE.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Fired by a record set control when its data is reloaded.
 */
public class RecordSetControlReloadEvent extends GwtEvent<RecordSetControlReloadEvent.RecordSetControlReloadEventHandler> {

  /**
   * Same key for every instance, so any handler registered under it receives every reload.
   */
  public static final Type<RecordSetControlReloadEvent.RecordSetControlReloadEventHandler> TYPE = new Type<RecordSetControlReloadEvent.RecordSetControlReloadEventHandler>();

  public interface RecordSetControlReloadEventHandler extends EventHandler {
    void onRecordSetControlReloadEvent(RecordSetControlReloadEvent event);
  }

  /**
   * The HandlerRegistration returned lets the caller detach its handler later.
   */
  public interface HasRecordSetControlReloadEventHandlers {
    HandlerRegistration addRecordSetControlReloadEventHandler(RecordSetControlReloadEvent.RecordSetControlReloadEventHandler handler);
  }

  @Override
  public Type<RecordSetControlReloadEvent.RecordSetControlReloadEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(RecordSetControlReloadEvent.RecordSetControlReloadEventHandler handler) {
    handler.onRecordSetControlReloadEvent(this);
  }

}
