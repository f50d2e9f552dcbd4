/*
 * Reports a record set control's switch between views, carrying both the view left and the view
 * now shown. Both views are fixed in the constructor. Listeners register through
 * HasRecordSetControlViewChangedEventHandlers, and dispatch calls
 * onRecordSetControlViewChangedEvent on them.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;

/**
 * Fired by a record set control when it switches from one view (grid, card...) to another.
 */
public class RecordSetControlViewChangedEvent extends GwtEvent<RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler> {

  /**
   * Single key for every instance; handlers are found by it.
   */
  public static final Type<RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler> TYPE = new Type<RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler>();
  private final RecordSetView2 oldView;
  private final RecordSetView2 newView;

  public interface RecordSetControlViewChangedEventHandler extends EventHandler {
    void onRecordSetControlViewChangedEvent(RecordSetControlViewChangedEvent event);
  }

  public interface HasRecordSetControlViewChangedEventHandlers {
    HandlerRegistration addRecordSetControlViewChangedEventHandler(
        RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler handler);
  }

  /**
   * Argument order matters: the first view is the one replaced and the second the one shown;
   * swapping them would invert what getOldView and getNewView answer.
   */
  public RecordSetControlViewChangedEvent(RecordSetView2 oldView, RecordSetView2 newView) {
    this.oldView = oldView;
    this.newView = newView;
  }

  @Override
  public Type<RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(RecordSetControlViewChangedEvent.RecordSetControlViewChangedEventHandler handler) {
    handler.onRecordSetControlViewChangedEvent(this);
  }

  public RecordSetView2 getOldView() {
    return oldView;
  }

  public RecordSetView2 getNewView() {
    return newView;
  }

}
