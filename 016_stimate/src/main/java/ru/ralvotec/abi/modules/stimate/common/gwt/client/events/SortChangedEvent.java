package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.sencha.gxt.data.shared.SortDir;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;

/**
 * Request to change the sort of a record set grid by one column: a header click (shift adds the
 * column to a multi-column sort), a single sort in a given direction, or removal of the column's
 * sort.
 */
public class SortChangedEvent extends GwtEvent<SortChangedEvent.SortChangedEventHandler> {

  public static final Type<SortChangedEvent.SortChangedEventHandler> TYPE = new Type<SortChangedEvent.SortChangedEventHandler>();
  private final ColumnMetadata columnMetadata;
  private final SortDir sortDir;
  private final boolean shift;
  private final boolean remove;

  public interface SortChangedEventHandler extends EventHandler {
    void onSortChangedEvent(SortChangedEvent event);
  }

  private SortChangedEvent(ColumnMetadata columnMetadata, SortDir sortDir, boolean shift, boolean remove) {
    this.columnMetadata = columnMetadata;
    this.sortDir = sortDir;
    this.shift = shift;
    this.remove = remove;
  }

  /**
   * Header click: without shift the column becomes the only sorted one, with shift it is cycled
   * inside a multi-column sort.
   */
  public static SortChangedEvent createMultipleSortEvent(ColumnMetadata columnMetadata, boolean shift) {
    return new SortChangedEvent(columnMetadata, null, shift, false);
  }

  public static SortChangedEvent createSingleSortEvent(ColumnMetadata columnMetadata, SortDir sortDir) {
    return new SortChangedEvent(columnMetadata, sortDir, false, false);
  }

  public static SortChangedEvent createRemoveSortEvent(ColumnMetadata columnMetadata) {
    return new SortChangedEvent(columnMetadata, null, false, true);
  }

  @Override
  public Type<SortChangedEvent.SortChangedEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(SortChangedEvent.SortChangedEventHandler handler) {
    handler.onSortChangedEvent(this);
  }

  public ColumnMetadata getColumnMetadata() {
    return columnMetadata;
  }

  public SortDir getSortDir() {
    return sortDir;
  }

  public boolean isShift() {
    return shift;
  }

  public boolean isRemove() {
    return remove;
  }

}
