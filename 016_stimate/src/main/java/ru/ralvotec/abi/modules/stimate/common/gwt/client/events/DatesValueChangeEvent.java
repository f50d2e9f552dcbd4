/*
 * GWT event that carries a month and a year as plain strings to handlers registered under TYPE.
 * The values are stored as passed and not parsed, so handlers interpret their format themselves.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

public class DatesValueChangeEvent extends GwtEvent<DatesValueChangeEvent.DatesValueChangeEventHandler> {

  public static final Type<DatesValueChangeEvent.DatesValueChangeEventHandler> TYPE = new Type<DatesValueChangeEvent.DatesValueChangeEventHandler>();
  /**
   * The month and year are set once in the constructor; null is not rejected.
   */
  private final String month;
  private final String year;

  public interface DatesValueChangeEventHandler extends EventHandler {
    void onDatesValueChangeEvent(DatesValueChangeEvent event);
  }

  public interface HasDatesValueChangeEventHandlers {
    public HandlerRegistration addDatesValueChangeEventHandler(
        DatesValueChangeEvent.DatesValueChangeEventHandler handler);
  }

  public DatesValueChangeEvent(String month, String year) {
    this.month = month;
    this.year = year;
  }

  @Override
  public Type<DatesValueChangeEvent.DatesValueChangeEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(DatesValueChangeEvent.DatesValueChangeEventHandler handler) {
    // Called by the event bus for each handler registered under TYPE.
    handler.onDatesValueChangeEvent(this);
  }

  /**
   * @return the month
   */
  public String getMonth() {
    return month;
  }

  /**
   * @return the year
   */
  public String getYear() {
    return year;
  }

}
