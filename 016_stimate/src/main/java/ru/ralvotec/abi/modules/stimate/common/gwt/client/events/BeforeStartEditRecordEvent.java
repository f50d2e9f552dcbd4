/*
 * Cancellable GWT event raised before editing of a record starts. It carries the record and the
 * column metadata. A handler can veto the edit by calling setCancelled(true), and the event itself
 * only stores that flag for the firing code to check.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.shared.event.CancellableEvent;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;

public class BeforeStartEditRecordEvent extends GwtEvent<BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler>
    implements CancellableEvent {

  public static final Type<BeforeStartEditRecordEventHandler> TYPE = new Type<BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler>();
  /**
   * Defaults to false, so the edit goes ahead unless some handler cancels it.
   */
  private boolean cancelled;
  /**
   * The record and the column metadata are fixed in the constructor; neither is checked for null.
   */
  private final Record model;
  private final ColumnMetadata columnMetadata;

  public BeforeStartEditRecordEvent(Record model, ColumnMetadata columnMetadata) {
    super();
    this.model = model;
    this.columnMetadata = columnMetadata;
  }

  @Override
  public Type<BeforeStartEditRecordEventHandler> getAssociatedType() {
    return TYPE;
  }

  public ColumnMetadata getColumnMetadata() {
    return columnMetadata;
  }

  public Record getModel() {
    return model;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    // Overwrites the flag, so a later handler passing false undoes an earlier cancel.
    this.cancelled = cancel;
  }

  @Override
  protected void dispatch(BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler handler) {
    // Called by the event bus for each handler registered under TYPE.
    handler.onBeforeStartEditRecordEvent(this);
  }

  public interface BeforeStartEditRecordEventHandler extends EventHandler {
    void onBeforeStartEditRecordEvent(BeforeStartEditRecordEvent event);
  }

  public interface HasBeforeStartEditRecordEventHandlers {
    public HandlerRegistration addBeforeStartEditRecordEventHandler(BeforeStartEditRecordEventHandler handler);
  }

}
