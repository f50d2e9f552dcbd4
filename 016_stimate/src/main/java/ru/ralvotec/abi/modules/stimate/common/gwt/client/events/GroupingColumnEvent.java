/*
 * Tells handlers of TYPE which grid column the grouping request is about and whether to group by
 * it or drop that grouping; both values are set once in the constructor and read through the
 * getters.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

/**
 * Fired from a column header menu to group rows by the column (grouping = true) or to drop that
 * grouping.
 */
public class GroupingColumnEvent extends GwtEvent<GroupingColumnEvent.GroupingColumnEventHandler> {

  public static final Type<GroupingColumnEvent.GroupingColumnEventHandler> TYPE = new Type<GroupingColumnEvent.GroupingColumnEventHandler>();
  /**
   * Typed with wildcards, so it can carry a column of any row and value type; handlers see it only
   * as ColumnConfig<?, ?>.
   */
  private final ColumnConfig<?, ?> groupableColumn;
  private final boolean grouping;

  public interface GroupingColumnEventHandler extends EventHandler {
    void onGroupingColumnEvent(GroupingColumnEvent event);
  }

  public GroupingColumnEvent(ColumnConfig<?, ?> groupableColumn, boolean grouping) {
    this.groupableColumn = groupableColumn;
    this.grouping = grouping;
  }

  @Override
  public Type<GroupingColumnEvent.GroupingColumnEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(GroupingColumnEvent.GroupingColumnEventHandler handler) {
    handler.onGroupingColumnEvent(this);
  }

  public ColumnConfig<?, ?> getGroupableColumn() {
    return groupableColumn;
  }

  public boolean isGrouping() {
    return grouping;
  }

}
