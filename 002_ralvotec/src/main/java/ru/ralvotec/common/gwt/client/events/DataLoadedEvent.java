/*
 * Signals that a data load has finished, with no payload and no cancel flag. dispatch calls
 * onDataLoadedEvent on each handler registered under TYPE. HasDataLoadedEventHandlers only
 * registers handlers, since it does not extend HasHandlers, and the class has no fire helper.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class DataLoadedEvent extends GwtEvent<DataLoadedEvent.DataLoadedEventHandler> {
  public interface DataLoadedEventHandler extends EventHandler {
    void onDataLoadedEvent(final DataLoadedEvent event);
  }

  public interface HasDataLoadedEventHandlers {
    HandlerRegistration addDataLoadedEventHandler(DataLoadedEvent.DataLoadedEventHandler handler);
  }

  public DataLoadedEvent() {
  }

  public static final Type<DataLoadedEventHandler> TYPE = new Type<DataLoadedEventHandler>();

  @Override
  public Type<DataLoadedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(final DataLoadedEventHandler handler) {
    handler.onDataLoadedEvent(this);
  }

}
