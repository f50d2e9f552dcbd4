/*
 * GWT event with no payload; handlers learn only that loading and drawing have finished.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class DataLoadedAndDrewEvent extends GwtEvent<DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler> {
  /**
   * One type key shared by all instances; handlers register under it through the nested Has
   * interface.
   */
  public static final Type<DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler> TYPE = new Type<>();


  public interface HasDataLoadedAndDrewEventHandlers {
    public HandlerRegistration addDataLoadedAndDrewEventHandler(DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler handler);
  }

  public interface DataLoadedAndDrewEventHandler extends EventHandler {
    void onDataLoadedAndDrewEvent(DataLoadedAndDrewEvent event);
  }

  public DataLoadedAndDrewEvent() {
  }

  @Override
  public Type<DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler handler) {
    // The event bus calls this once for each handler registered under TYPE.
    handler.onDataLoadedAndDrewEvent(this);
  }
}
