/*
 * GWT event that passes a map of column filters to registered handlers. Each map entry pairs a
 * string key with an array of record values.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.Map;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class ColumnFiltersChangedEvent
    extends GwtEvent<ColumnFiltersChangedEvent.ColumnFiltersChangedEventHandler> {

  public static final Type<ColumnFiltersChangedEventHandler> TYPE = new Type<ColumnFiltersChangedEventHandler>();
  /**
   * The map is stored and returned as given, not copied, so the sender and every handler share one
   * map.
   */
  private final Map<String, RecordValue[]> filters;

  public interface ColumnFiltersChangedEventHandler extends EventHandler {
    void onColumFiltersChangedEvent(ColumnFiltersChangedEvent event);
  }

  public interface HasColumnFiltersChangedEventHandlers {
    public HandlerRegistration addColumFiltersChangedEventHandler(
        ColumnFiltersChangedEventHandler handler);
  }

  public ColumnFiltersChangedEvent(Map<String, RecordValue[]> filters) {
    this.filters = filters;
  }

  @Override
  public Type<ColumnFiltersChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  /**
   * Handlers get the same reference the sender built, including a null map if one was passed.
   */
  public Map<String, RecordValue[]> getFilters() {
    return filters;
  }

  @Override
  protected void dispatch(ColumnFiltersChangedEventHandler handler) {
    handler.onColumFiltersChangedEvent(this);
  }

}
