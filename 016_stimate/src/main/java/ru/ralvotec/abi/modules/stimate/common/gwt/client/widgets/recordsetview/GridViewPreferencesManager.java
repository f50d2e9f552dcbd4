/*
 * Keeps a grid and its stored preferences in step in both directions. preprocessMetadata rewrites
 * the table metadata from stored values: column order, width and hidden flags, and the IndexFields
 * and GroupFields grid state. bindGrid, allowed once per manager, applies header height and group
 * expansion to the live grid. It then subscribes one shared EventsHandlers instance to column,
 * sort, group and header-resize events, each of which writes back into the GridPreferencesNode. A
 * grid reconfigure removes all handlers and repeats the apply-and-subscribe step.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.widget.core.client.event.ColumnMoveEvent;
import com.sencha.gxt.widget.core.client.event.ColumnWidthChangeEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHiddenChangeEvent;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.events.ColumnGroupStateChangeEvent;
import ru.ralvotec.abi.common.gwt.client.events.HeaderResizeEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.GroupRowConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlGroupChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlSortChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGrid;
import ru.ralvotec.abi.workspace.gwt.client.settings.PreferencesNode;
import ru.ralvotec.common.util.Joiners;

/**
 * Управляющий настройками вида grid. Связывает вид сетки с её визуальными настройками.
 * <p>
 *   Все изменения вида grid будут преобразовываться в изменения настроек объекта настроек.
 * </p>
 * <p>
 *   Синхронизация сохранённых настроек в сам вид сетки выполняется в два шага и включает в себя
 *   предобработку метаданных посредством {@link GridViewPreferencesManager#preprocessMetadata(BaseTableMetadata)}
 *   и применение сохранённых настроек при вызове метода
 *   {@link GridViewPreferencesManager#bindGrid(GridRecordSetView2, RecordSetControl)}. После привязки сетки
 *   отслеживаются её изменения, которые и ведут к установке обратного соответствия: из изменения вида
 *   в изменение сохранённых настроек.
 * </p>
 * <p>
 *   В {@link GridViewPreferencesManager#preprocessMetadata(BaseTableMetadata)} метаданные изменяются
 *   в соответствии с сохранёнными настройками: порядок, ширина и видимость колонок, сортировка и группировка.
 * </p>
 * <p>
 *   В {@link GridViewPreferencesManager#bindGrid(GridRecordSetView2, RecordSetControl)} к сетке
 *   применяются высота заголовка и раскрытие групп колонок.
 * </p>
 */
public class GridViewPreferencesManager {
  /**
   * Column paths that onColumnMove leaves out of the saved ordering.
   */
  private static final Set<String> SPECIAL_COLUMNS_PATHS = new HashSet<>(Arrays.asList(
      "icons_column",
      "row_status_plugin_cell"
  ));
  private final GridPreferencesNode preferences;
  /**
   * Collects every registered handler so that rebindGrid can remove them all before subscribing
   * again, which prevents duplicate handlers after a reconfigure.
   */
  private final GroupingHandlerRegistration handlersGroup = new GroupingHandlerRegistration();
  /**
   * A single handler object serves every subscribed event and shares the pending group index
   * between the group-state and hidden-change callbacks.
   */
  private final EventsHandlers eventsHandlers;
  private StimateGrid grid;
  private GridRecordSetView2 gridRecordSetView;
  private RecordSetControl recordSetControl;

  public GridViewPreferencesManager(GridPreferencesNode preferences) {
    this.preferences = Preconditions.checkNotNull(preferences);
    eventsHandlers = new EventsHandlers(preferences);
  }

  /**
   * Builds a manager over the node found at the given path under a parent node.
   */
  public static GridViewPreferencesManager of(PreferencesNode node, String path) {
    GridPreferencesNode viewPreferencesNode = new GridPreferencesNode(node, path);
    return new GridViewPreferencesManager(viewPreferencesNode);
  }

  public static GridViewPreferencesManager of(GridViewPreferences gridViewPreferences) {
    return new GridViewPreferencesManager(gridViewPreferences.getGridPreferences());
  }

  public void preprocessMetadata(BaseTableMetadata<?> tableMetadata) {
    // A null stored ordering leaves the metadata's own column order in place.
    List<String> paths = preferences.getColumnsOrdering();
    if(paths != null) {
      tableMetadata.getGrid().reorderColumns(paths);
    }

    // Sort and group options are stored as semicolon-joined field lists, such as "name;-date",
    // where a leading minus marks descending. They are passed through unchanged as grid state
    // properties.
    if(preferences.getSortOptions() != null) {
      tableMetadata.getGrid().setGridStateProperty("IndexFields",
          preferences.getSortOptions());
    }

    if(preferences.getGroupOptions() != null) {
      tableMetadata.getGrid().setGridStateProperty("GroupFields",
          preferences.getGroupOptions());
    }

    // Only values present in a column's stored node override the metadata; a column with no stored
    // width or hidden flag keeps the values it already has.
    for(ColumnMetadata columnMetadata : tableMetadata.getGrid().getColumns()) {
      String columnId = columnMetadata.getId();

      PreferencesNode columnState = preferences.getColumnPreferences(columnId);
      if(columnState != null) {
        Integer width = columnState.getInteger("width");
        if(width != null) {
          columnMetadata.setWidth(width);
        }

        Boolean hidden = columnState.getBoolean("hidden");
        if(hidden != null) {
          columnMetadata.setHidden(hidden);
        }
      }
    }
  }

  public void bindGrid(GridRecordSetView2 gridRecordSetView, RecordSetControl recordSetControl) {
    // A manager binds a single view for its lifetime; a second call throws, even for the same
    // view.
    if(this.gridRecordSetView != null) {
      throw new IllegalStateException("Грид уже связан с менеджером настроек");
    }
    this.gridRecordSetView = gridRecordSetView;
    this.recordSetControl = recordSetControl;
    grid = gridRecordSetView.getGrid();

    rebindGrid();
  }

  private void applyPreferences() {
    Integer headerHeight = preferences.getHeaderHeight();
    if(headerHeight != null) {
      grid.getView().setHeaderHeight(headerHeight);
    }

    // Without any column preferences there is no expansion to restore, so header height is the
    // only setting applied.
    PreferencesNode columnsPreferences = preferences.getColumnsPreferences();
    if(columnsPreferences == null) {
      return;
    }

    AbiColumnModel<Record> columnModel = grid.getColumnModel();

    // Walks the columns left to right with a stack of currently open header groups, so a nested
    // group can see its enclosing group.
    Deque<HeaderGroupConfig> groupsStack = new ArrayDeque<>();
    for(int i = 0; i < columnModel.getColumns().size(); i++) {
      HeaderGroupConfig group = columnModel.getColumnSubGroup(i);
      if(group != null) {
        // The enclosing group is peeked before the new one is pushed. A nested group is expanded
        // only when its enclosing group is stored as expanded; top-level groups skip that check.
        HeaderGroupConfig outerGroup = groupsStack.peek();
        groupsStack.push(group);

        boolean outerGroupExpanded = true;
        if(outerGroup != null) {
          // The group's path comes from the column at getColumn() - 1, the same offset
          // onColumnGroupStateChangeEvent uses when storing the flag.
          String outerGroupPath = columnModel.getColumn(outerGroup.getColumn() - 1).getPath();
          outerGroupExpanded = preferences.isColumnExpanded(outerGroupPath);
        }

        if(outerGroupExpanded) {
          @SuppressWarnings("unchecked")
          ColumnConfig<Record, ?> groupStartColumn = (ColumnConfig<Record, ?>) columnModel.getColumns().get(group.getColumn() - 1);
          String columnPath = groupStartColumn.getPath();
          if(preferences.isColumnExpanded(columnPath)) {
            // Only groups stored as expanded are changed; all others are left as the column model
            // has them.
            columnModel.expandCollapseGroup(group, false, true);
          }
        }
      }

      // close the groups that end at this column
      while(!groupsStack.isEmpty() && i == groupsStack.peek().getColumn() + groupsStack.peek().getColspan() - 1) {
        // For example, a group starting at column 2 with colspan 3 is popped at i = 4; nested
        // groups that end at the same column are all popped in one pass.
        groupsStack.pop();
      }
    }
  }

  private void rebindGrid() {
    // Old handlers are removed first, so no event is stored twice. applyPreferences runs before
    // subscribing, so the expansions it triggers are not written back as changes.
    handlersGroup.removeHandler();

    applyPreferences();

    AbiColumnModel<Record> columnModel = grid.getColumnModel();
    handlersGroup.add(columnModel.addColumnWidthChangeHandler(eventsHandlers));
    handlersGroup.add(columnModel.addColumnHiddenChangeHandler(eventsHandlers));
    handlersGroup.add(columnModel.addColumnGroupStateChangeEventHandler(eventsHandlers));
    handlersGroup.add(columnModel.addColumnMoveHandler(eventsHandlers));
    handlersGroup.add(recordSetControl.addRecordSetControlSortChangedEventHandler(eventsHandlers));
    handlersGroup.add(recordSetControl.addRecordSetControlGroupChangedEventHandler(eventsHandlers));
    handlersGroup.add(grid.addHeaderResizeEventHandler(eventsHandlers));
    // On reconfigure, everything is rebound and preferences are reapplied to the column model read
    // afresh from the grid.
    handlersGroup.add(grid.addReconfigureHandler(event -> {
      rebindGrid();
    }));
  }

  /**
   * Translates grid and record-set events into writes on the preferences node; each callback
   * stores only the aspect its event reports.
   */
  private static final class EventsHandlers
      implements
        ColumnWidthChangeEvent.ColumnWidthChangeHandler,
        ColumnHiddenChangeEvent.ColumnHiddenChangeHandler,
        ColumnGroupStateChangeEvent.ColumnGroupStateChangeEventHandler,
        ColumnMoveEvent.ColumnMoveHandler,
        RecordSetControlSortChangedEvent.RecordSetControlSortChangedEventHandler,
        RecordSetControlGroupChangedEvent.RecordSetControlGroupChangedEventHandler,
        HeaderResizeEvent.HeaderResizeEventHandler {
    private final GridPreferencesNode prefs;
    /**
     * Index of the column whose coming hidden-change event is caused by a group expand or collapse
     * and must not be stored as a user hide; -1 when none is pending.
     */
    private int expandingGroupColumnIndex = -1;

    EventsHandlers(GridPreferencesNode prefs) {
      this.prefs = prefs;
    }

    @Override
    public void onColumnGroupStateChangeEvent(ColumnGroupStateChangeEvent event) {
      // The index is set to index - 1 only long enough to look up the group column's path. It is
      // then set to index, the column whose following hidden-change event will be skipped.
      expandingGroupColumnIndex = event.getIndex() - 1;
      prefs.setColumnExpanded(event.getSource().getColumn(expandingGroupColumnIndex).getPath(), event.isExpanding());
      expandingGroupColumnIndex = event.getIndex();
    }

    @Override
    public void onColumnHiddenChange(ColumnHiddenChangeEvent event) {
      // Only the first hidden change at the pending index is skipped, after which the flag resets
      // to -1. For example, expanding a group at event index 5 stores the expansion, and the next
      // hidden change for column 5 is ignored once.
      boolean isFiredByGroupExpanding = expandingGroupColumnIndex != -1 && event.getIndex() == expandingGroupColumnIndex;
      if(isFiredByGroupExpanding) {
        // skip ColumnsHiddenChangeEvent fired by groups
        expandingGroupColumnIndex = -1;
      } else {
        prefs.setColumnHidden(event.getColumnConfig().getPath(), event.getColumnConfig().isHidden());
      }
    }

    @Override
    public void onColumnWidthChange(ColumnWidthChangeEvent event) {
      // Stores the new width under the column's path.
      prefs.setColumnWidth(event.getColumnConfig().getPath(), event.getColumnConfig().getWidth());
    }

    @Override
    public void onColumnMove(ColumnMoveEvent event) {
      // Saves the complete current path order after any move, minus the helper columns, rather
      // than just the moved column.
      prefs.setColumnsOrdering(event.getSource()
          .getColumns()
          .stream()
          .map(ColumnConfig::getPath)
          .filter(e -> !SPECIAL_COLUMNS_PATHS.contains(e))
          .collect(Collectors.toList()));
    }

    @Override
    public void onRecordSetControlSortChangedEvent(RecordSetControlSortChangedEvent event) {
      // The event source is cast to RecordSetControl; any other source makes the cast fail.
      RecordSetControl recordSetControl = (RecordSetControl) event.getSource();
      List<SortInfoBean> sortConfigs = recordSetControl.getContext().getSortConfigs();
      // An empty sort removes the stored option, so the next preprocessMetadata leaves IndexFields
      // untouched.
      if(sortConfigs.isEmpty()) {
        prefs.removeSortOptions();
      } else {
        List<String> sortFields = new ArrayList<>();
        for(SortInfoBean sortConfig: sortConfigs) {
          String field = sortConfig.getSortField();
          // Descending fields get a leading minus; for example, name ascending then date
          // descending are saved as "name;-date".
          if(sortConfig.getSortDir() == SortDir.DESC) {
            field = '-' + field;
          }
          sortFields.add(field);
        }

        prefs.setSortOptions(Joiners.onSemicolon().join(sortFields));
      }
    }

    @Override
    public void onRecordSetControlGroupChangedEvent(RecordSetControlGroupChangedEvent event) {
      RecordSetControl recordSetControl = (RecordSetControl) event.getSource();
      List<GroupRowConfig> configs = recordSetControl.getContext().getGroupRowConfigs();
      if(configs.isEmpty()) {
        prefs.removeGroupOptions();
      } else {
        List<String> groupFields = new ArrayList<>();
        for(GroupRowConfig config: configs) {
          // Each entry is the column's field name, prefixed with a minus when descending and
          // followed by a dot and the attribute when one is set; for example, descending by date
          // with attribute year becomes "-date.year".
          String field = config.getColumnMetadata().getFieldName();
          if(!config.isAsc()) {
            field = '-' + field;
          }
          if(!Strings.isNullOrEmpty(config.getAttribute())) {
            field += "." + config.getAttribute();
          }
          groupFields.add(field);
        }
        prefs.setGroupOptions(Joiners.onSemicolon().join(groupFields));
      }
    }

    @Override
    public void onHeaderResizeEvent(HeaderResizeEvent event) {
      // Stores the resized header height, which applyPreferences restores on the next bind or
      // reconfigure.
      prefs.setHeaderHeight(event.getHeight());
    }
  }
}
