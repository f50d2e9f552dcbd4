/*
 * Wraps a StimateGrid as a record set view: it builds the column model from the context's table
 * metadata, puts an icons column and a row status column ahead of the data columns, and adds
 * inline editing, fast search, column filters and cell styling. Most header and menu actions are
 * not applied here; they are re-fired on the grid as sort, grouping and filter events, and
 * handlers registered through addHandlers receive them. refresh copies the context's sort, group
 * and mark state onto the headers, empties the store and reloads the view; a refresh handler then
 * starts any editing asked for by setNewRecord or startEditingAfterRefresh. After each store load,
 * a data-change handler puts the active new record back and reapplies the unsaved changes the
 * context holds. The constructor must create the plugins, then the grid, then attach the plugins,
 * because each step uses what the step before built.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.sencha.gxt.core.client.Style.SelectionMode;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.Store.PropertyChange;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent.StoreRecordChangeHandler;
import com.sencha.gxt.messages.client.DefaultMessages;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.event.BeforeCollapseItemEvent.BeforeCollapseItemHandler;
import com.sencha.gxt.widget.core.client.event.BeforeExpandItemEvent.BeforeExpandItemHandler;
import com.sencha.gxt.widget.core.client.event.CollapseItemEvent.CollapseItemHandler;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent.CompleteEditHandler;
import com.sencha.gxt.widget.core.client.event.ExpandItemEvent.ExpandItemHandler;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent.ViewReadyHandler;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHeader.HeaderContextMenuFactory;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent.SelectionChangedHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.FocusHighliterPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleMenuItem;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.FixedColumnConfigGridPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridHighliterPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridRowStatusCellPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.NotSelectableColumnConfig;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.GroupRowConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStartEditRecordEvent.BeforeStartEditRecordEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ColumnFiltersChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ColumnFiltersChangedEvent.ColumnFiltersChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchEvent.FastSearchEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchStateChangedEvent.FastSearchStateChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent.FieldCompletedEditEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.GroupingColumnEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.GroupingColumnEvent.GroupingColumnEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.SortChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.SortChangedEvent.SortChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent.StateValueChangedEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent.UpdateStatusBarEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell.TextChecker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.ColumnFilterComponent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.ColumnFilterComponent.ColumnFilterLoader;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.FastSearchGridPlugin;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.IconsPlugin;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RowGroupingSettingsDialog.ExtendedRowGroupingSettingsDialogHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.GridPasteEvent.GridPasteEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGridCellSelectionModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGridInlineEditing;
import ru.ralvotec.common.shared.util.Lists;

public class GridRecordSetView2 implements RecordSetView2 {

  /**
   * Relays events from the editor fields made in initEditor onto the grid's own handler bus. This
   * is how handlers registered in addHandlers for StateValueChangedEvent and
   * FieldCompletedEditEvent hear about edits in any column. One shared instance serves every
   * field.
   */
  class FieldHandlers implements StateValueChangedEventHandler, FieldCompletedEditEventHandler {

    @Override
    public void onFieldCompletedEditEvent(FieldCompletedEditEvent event) {
      grid.fireEvent(event);
    }

    @Override
    public void onStateValueChangedEvent(StateValueChangedEvent event) {
      grid.fireEvent(event);
    }
  }

  /**
   * Answers a click on a column header's marker. The boolean returned becomes the header's marked
   * state.
   */
  public interface MarkerHandler {
    boolean onMarkerClick(ColumnMetadata columnMetadata);
  }

  private static final Logger log = LoggerFactory.getLogger(GridRecordSetView2.class);
  private RecordSetContext<?> recordSetContext;
  private ColumnConfigsFactory columnConfigsFactory;

  /**
   * Built once in createGrid. rebuild keeps this instance and only gives it a new column model.
   */
  private StimateGrid grid;
  /**
   * Created lazily by customizeEditing through the overridable createStimateGridInlineEditing, and
   * reused after that. It stays null only until createGrid has run.
   */
  private StimateGridInlineEditing stimateGridInlineEditing; // NOSONAR

  private FieldHandlers fieldHandlers = new FieldHandlers();

  private ExtendedRowGroupingSettingsDialogHandler extendedRowGroupingSettingsDialogHandler;
  private MarkerHandler markerHandler;
  private FastSearchGridPlugin fastSearchGridPlugin;
  private GridRowStatusCellPlugin<Record> gridRowStatusCellPlugin;
  private ColumnFilterComponent columnFilterComponent;
  private IconsPlugin iconsPlugin;

  /**
   * While true, the anonymous ListStore in createGrid drops every event it would fire. The
   * data-change handler sets it so that reverting and replaying changes does not fire store
   * events.
   */
  private boolean disableStoreEvent;
  /**
   * A record waiting to be edited on the next view refresh. It is set by setNewRecord and cleared
   * by the refresh handler or when an edit completes.
   */
  private Record startEditAfterRefresh;
  /**
   * A column to edit in the active record on the next refresh. It is used only when no record is
   * pending in startEditAfterRefresh, and is cleared once used.
   */
  private ColumnMetadata startEditAfterRefreshCM;
  /**
   * The editable state last applied to the inline editing. It starts true because the editing is
   * created with the grid attached.
   */
  private boolean editable = true;
  /**
   * Collects every registration made in addHandlers so removeHandlers can drop them together.
   */
  private final GroupingHandlerRegistration ghr = new GroupingHandlerRegistration();
  private TextChecker textChecker;

  /**
   * The grid's selection mode as first seen by setSaveSelectionModeEnable. It stays null until
   * that method is first called and is then never overwritten.
   */
  private SelectionMode initSelectionMode;

  public GridRecordSetView2(
    StimateBufferedLoader stimateLoader,
    RecordSetContext<?> recordSetContext,
    ColumnConfigsFactory columnConfigsFactory
  ) {
    // Both fields must be set before createPlugins and createGrid, because createColumnModel,
    // findTreeColumn and customizeEditing read them.
    this.columnConfigsFactory = columnConfigsFactory;
    this.recordSetContext = recordSetContext;

    // The plugins must exist first, because createColumnModel adds iconsPlugin and
    // gridRowStatusCellPlugin as columns. initPlugins comes last because it needs both the grid
    // and the inline editing.
    createPlugins();
    createGrid(stimateLoader);
    initPlugins();
  }

  /**
   * One handler object may implement several of these interfaces, and each one it matches is wired
   * separately. For example, a handler that is both a SortChangedEventHandler and a
   * SelectionChangedHandler gets two registrations. Grid-level registrations go into ghr.
   * ColumnFilterLoader, ExtendedRowGroupingSettingsDialogHandler, MarkerHandler and TextChecker go
   * into single fields instead, so a later handler of the same kind replaces the earlier one.
   */
  @Override
  public void addHandlers(RecordSetViewHandler handler) { // NOSONAR
    if (handler instanceof BeforeCollapseItemHandler) {
      ghr.add(grid.addBeforeCollapseHandler((BeforeCollapseItemHandler) handler));
    }
    if (handler instanceof BeforeExpandItemHandler) {
      ghr.add(grid.addBeforeExpandHandler((BeforeExpandItemHandler) handler));
    }
    if (handler instanceof BeforeStartEditRecordEventHandler) {
      ghr.add(grid.addHandler((BeforeStartEditRecordEventHandler) handler, BeforeStartEditRecordEvent.TYPE));
    }
    if (handler instanceof BeforeStateValueChangedEventHandler) {
      ghr.add(grid.addHandler((BeforeStateValueChangedEventHandler) handler, BeforeStateValueChangedEvent.TYPE));
    }
    if (handler instanceof ColumnFiltersChangedEventHandler) {
      ghr.add(grid.addHandler((ColumnFiltersChangedEventHandler) handler, ColumnFiltersChangedEvent.TYPE));
    }
    if (handler instanceof ExpandItemHandler) {
      ghr.add(grid.addExpandHandler((ExpandItemHandler) handler));
    }
    if (handler instanceof GridPasteEventHandler) {
      ghr.add(grid.addGridPasteEventHandler((GridPasteEventHandler) handler));
    }
    if (handler instanceof FieldCompletedEditEventHandler) {
      ghr.add(grid.addHandler((FieldCompletedEditEventHandler) handler, FieldCompletedEditEvent.TYPE));
    }
    if (handler instanceof CollapseItemHandler) {
      ghr.add(grid.addCollapseHandler((CollapseItemHandler) handler));
    }
    if (handler instanceof GroupingColumnEventHandler) {
      ghr.add(grid.addHandler((GroupingColumnEventHandler) handler, GroupingColumnEvent.TYPE));
    }
    if (handler instanceof SortChangedEventHandler) {
      ghr.add(grid.addHandler((SortChangedEventHandler) handler, SortChangedEvent.TYPE));
    }
    if (handler instanceof StateValueChangedEventHandler) {
      ghr.add(grid.addHandler((StateValueChangedEventHandler) handler, StateValueChangedEvent.TYPE));
    }

    // Selection handlers are attached to the selection model, not to the grid, because that is
    // where GXT fires selection events.
    if (handler instanceof SelectionChangedHandler) {
      ghr.add(((GridSelectionModel<Record>) grid.getSelectionModel()).addSelectionChangedHandler((SelectionChangedHandler<Record>) handler));
    }
    if (handler instanceof BeforeSelectionHandler) {
      ghr.add(((GridSelectionModel<Record>) grid.getSelectionModel()).addBeforeSelectionHandler((BeforeSelectionHandler<Record>) handler));
    }
    if (handler instanceof UpdateStatusBarEventHandler) {
      ghr.add(grid.addHandler((UpdateStatusBarEventHandler) handler, UpdateStatusBarEvent.TYPE));
    }
    if (handler instanceof FastSearchEventHandler) {
      ghr.add(grid.addFastSearchEventHandler((FastSearchEventHandler) handler));
    }
    if (handler instanceof FastSearchStateChangedEventHandler) {
      ghr.add(grid.addFastSearchStateChangedEventHandler((FastSearchStateChangedEventHandler) handler));
    }
    if (handler instanceof ColumnFilterLoader) {
      setColumnFilterLoader((ColumnFilterLoader) handler);
    }
    if (handler instanceof ExtendedRowGroupingSettingsDialogHandler) {
      extendedRowGroupingSettingsDialogHandler = (ExtendedRowGroupingSettingsDialogHandler) handler;
    }
    if (handler instanceof StoreRecordChangeHandler) {
      ghr.add(grid.getStore().addStoreRecordChangeHandler((StoreRecordChangeHandler<Record>) handler));
    }
    if (handler instanceof DownArrowKeydownInGridOnLastRowEventHandler) {
      ghr.add(grid.addDownArrowKeydownInGridOnLastRowEventHandler((DownArrowKeydownInGridOnLastRowEventHandler) handler));
    }
    if (handler instanceof CompleteEditHandler) {
      // The cast registers the handler on the AbiGridInlineEditing type of the editing object.
      ghr.add(((AbiGridInlineEditing) stimateGridInlineEditing).addCompleteEditHandler((CompleteEditHandler) handler));
    }
    if (handler instanceof MarkerHandler) {
      this.markerHandler = (MarkerHandler) handler;
    }
    if (handler instanceof TextChecker) {
      this.textChecker = (TextChecker) handler;
    }
    // The context menu is set again after every call, so it reflects whatever menu the context
    // holds at that moment.
    grid.setContextMenu(recordSetContext.getMenu());
  }

  @Override
  public com.google.gwt.user.client.ui.Widget asWidget() {
    return grid;
  }

  /**
   * Passes null to the plugin's initPlugin, where initPlugins passed the grid.
   */
  public void disableFastSearch() {
    fastSearchGridPlugin.initPlugin(null);
  }

  /**
   * установить фокус
   */
  @Override
  public void focus() {
    grid.focus();
  }

  public StimateGrid getGrid() {
    return grid;
  }

  @Override
  public Record getSelectedItem() {
    // The cast gives back the Record-typed GridSelectionModel view of the grid's selection model.
    return ((GridSelectionModel<Record>) grid.getSelectionModel()).getSelectedItem();
  }

  @Override
  public List<Record> getSelectedItems() {
    return ((GridSelectionModel<Record>) grid.getSelectionModel()).getSelectedItems();
  }

  /**
   * получить данные по текущей выделенной ячейке
   */
  @Override
  public RecordValue getSelectedCell() {
    // This returns null when no cell is selected. Otherwise it reads the value in the selected
    // cell through that column's value provider and casts it to RecordValue.
    CellSelection<Record> cellSelection = grid.getSelectionModel().getCellSelection();

    if (cellSelection == null) {
      return null;
    }

    ValueProvider<? super Record, Object> valueProvider = grid.getColumnModel().getValueProvider(cellSelection.getCell());
    return (RecordValue) valueProvider.getValue(cellSelection.getModel());
  }

  /**
   * Turns off fast search in the same way as disableFastSearch before hiding the headers.
   */
  public void hideHeaders() {
    fastSearchGridPlugin.initPlugin(null);
    grid.setHideHeaders(true);
  }

  @Override
  public boolean isReady() {
    return grid.isViewReady();
  }

  @Override
  public void mask(String message) {
    Mask.mask(asWidget(), message);
  }

  /**
   * The column model is rebuilt from the metadata while keeping the header sub-groups that were
   * open. Before rebuilding, it records the path of each column whose sub-group's own column is
   * visible. After reconfigure, it looks each path up in the new model and expands that column's
   * sub-group again. Paths that no longer exist, or that have no sub-group, are skipped. The grid
   * is masked for the whole rebuild.
   */
  @Override
  public void rebuild() {
    Mask.mask(grid, "Настройка...");
    AbiColumnModel<Record> columnModel = grid.getColumnModel();

    List<String> expColumns = new ArrayList<>(0);
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      HeaderGroupConfig cg = columnModel.getColumnSubGroup(i);
      if ((cg == null) || columnModel.isHidden(cg.getColumn())) {
        continue;
      }
      expColumns.add(columnModel.getColumn(i).getPath());
    }

    // The assignment inside the call points the local columnModel at the new model, so the loop
    // below searches the model the grid now uses.
    grid.reconfigure(grid.getStore(), columnModel = createColumnModel());
    // Editors are bound to column configs, so they must be created again for the new model's
    // configs.
    customizeEditing();
    for (String path : expColumns) {
      ColumnConfig<Record, ?> cc = columnModel.findColumnConfig(path);
      if (cc == null) {
        continue;
      }
      HeaderGroupConfig cg = columnModel.getColumnSubGroup(columnModel.indexOf(cc));
      if (cg == null) {
        continue;
      }
      columnModel.expandGroup(cg);
    }
    Mask.unmask(grid);
  }

  @Override
  public void refresh() {
    refresh(false);
  }

  public void refreshWithPreserveState() {
    refresh(true);
  }

  @Override
  public void removeHandlers(RecordSetViewHandler handler) {
    // This drops every registration collected in ghr and clears the filter loader and the extended
    // grouping dialog handler.
    ghr.removeHandler();
    setColumnFilterLoader(null);
    this.extendedRowGroupingSettingsDialogHandler = null;
  }

  public void setBorders(boolean show) {
    grid.setBorders(show);
  }

  /**
   * Установка загрузчика для выборки данных списка для фильтров
   */
  public void setColumnFilterLoader(ColumnFilterLoader filterLoader) {
    // The filter component and its two handlers are created only on the first call, so repeat
    // calls just swap the loader. A header filter click opens the component for that column's
    // field name, anchored at the clicked header. The component's filter change events are
    // re-fired on the grid, where ColumnFiltersChangedEventHandler registrations receive them.
    // Passing null keeps the component and only removes the loader.
    if (columnFilterComponent == null) {
      columnFilterComponent = new ColumnFilterComponent();
      grid.addHeaderFilterClickEventHandler(e -> {
        columnFilterComponent.initAndShow(((StimateColumnConfig) (Object) grid.getColumnModel().getColumn(e.getColumn())).getFieldName(), e.getColumnHead());
      });

      columnFilterComponent.addColumFiltersChangedEventHandler(e -> grid.fireEvent(e));
    }
    columnFilterComponent.setLoader(filterLoader);
  }

  public void setIconsColumnVisible(boolean visible) {
    // The icons column is the first column that createColumnModel adds.
    iconsPlugin.setHidden(!visible);
  }

  @Override
  public void setNewRecord(Record newRecord) {
    // The selection is synced with the context first. The view refresh that follows then fires the
    // refresh handler in createGrid, and that handler starts editing newRecord.
    grid.getSelectionModel().updateSelection(recordSetContext.getActiveRecord(), recordSetContext.getSelectedRecords());
    startEditAfterRefresh = newRecord;
    grid.getView().refresh();
  }

  public void setSingleSelectionMode() {
    grid.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
  }

  @Override
  public void startEditingAfterRefresh(ColumnMetadata columnMetadata) {
    // The column is only stored here. It is used by the refresh handler in createGrid when no new
    // record is pending and the context has an active record.
    startEditAfterRefreshCM = columnMetadata;
  }

  @Override
  public void updateEditable() {
    // setEditableGrid is called only when the context's state differs from the last applied one.
    // Passing null detaches the editing from the grid, and passing the grid attaches it again.
    if (editable != recordSetContext.isEditable()) {
      if (recordSetContext.isEditable()) {
        stimateGridInlineEditing.setEditableGrid(grid);
      } else {
        stimateGridInlineEditing.setEditableGrid(null);
      }
    }
    editable = recordSetContext.isEditable();
  }

  @Override
  public boolean isEditing() {
    return stimateGridInlineEditing != null ? stimateGridInlineEditing.isEditing() : false;
  }

  public void selectAll() {
    StimateBufferedLoader loader = grid.getStimateLoader();
    // The end index is the loader's total size, not the number of rows the store holds now.
    // keepExisting is false, so the previous selection is replaced.
    grid.getSelectionModel().select(0, loader.totalSize(), false);
  }

  public StimateGridInlineEditing getStimateGridInlineEditing() {
    return stimateGridInlineEditing;
  }

  protected void initEditor(final ColumnMetadata columnMetadata) {
    // The column config is found by the metadata id. The unchecked cast assumes data columns carry
    // RecordValue values.
    ColumnConfig<Record, RecordValue> columnConfig = (ColumnConfig<Record, RecordValue>) grid.getColumnModel().findColumnConfig(columnMetadata.getId());

    // Editable columns get a new field built by the factory. The shared FieldHandlers relay is
    // added to the field and to its cell, and the context's before-script is set only when the
    // context has one. Other columns have any editor removed.
    if (columnMetadata.isEditable()) {
      RecordSetField field = columnConfigsFactory.createField(columnMetadata);
      field.addStateValueChangedEventHandler(fieldHandlers);
      field.getCell().addFieldCompletedEditEventHandler(fieldHandlers);
      if (recordSetContext.getBeforeAblScriptExecute() != null) {
        field.getCell().setBeforeAblScriptExecute(recordSetContext.getBeforeAblScriptExecute());
      }
      stimateGridInlineEditing.addEditor(columnConfig, field);
    } else {
      stimateGridInlineEditing.removeEditor(columnConfig);
    }
  }

  protected void initPlugins() {
    // Подключение плагинов
    fastSearchGridPlugin.initPlugin(grid);
    gridRowStatusCellPlugin.initPlugin(grid);
    // The row status plugin is given the inline editing, so this must run after customizeEditing
    // has created it in createGrid.
    gridRowStatusCellPlugin.setGridEditing(stimateGridInlineEditing);
    gridRowStatusCellPlugin.setLastFixedColumn();
    iconsPlugin.initPlugin(grid);
    iconsPlugin.setExternalIconsProvider(recordSetContext.getExternalIconProvider());
    iconsPlugin.setImageHintProvider(recordSetContext.getImageHintProvider());

    grid.getView().setTrackMouseOver(true);

    // No field keeps these two highlighter plugins. Constructing them with the grid is all this
    // class does with them.
    new GridHighliterPlugin(grid);
    new FocusHighliterPlugin(grid);
  }

  protected StimateGridInlineEditing createStimateGridInlineEditing() {
    return new StimateGridInlineEditing(grid);
  }

  private AbiColumnModel<Record> createColumnModel() {
    // The column order is: the icons plugin, then the row status plugin, then one config per
    // metadata column from the factory. So the first data column has index 2, and startEditing and
    // the column menus count indexes in this order.
    ColumnMetadata[] columnMetadatas = recordSetContext.getTableMetadata().getGrid().getColumns();
    List<ColumnConfig<Record, ?>> columns = new ArrayList<>(10);
    columns.add(iconsPlugin);
    columns.add(gridRowStatusCellPlugin);
    columns.addAll(columnConfigsFactory.createColumnConfigs(columnMetadatas));

    AbiColumnModel<Record> columnModel = new AbiColumnModel<>(columns);
    try {
      GridUtils.setupColumnGroups(columnModel, recordSetContext.getTableMetadata().getGrid().getColumns());
    } catch (Exception e) {
      // ошибки настройки групп колонок игнорируются
    }
    // Hiding or showing a column while an editor is open cancels the edit, which discards it
    // rather than saving it.
    columnModel.addColumnHiddenChangeHandler(event -> {
      if (stimateGridInlineEditing.isEditing()) {
        stimateGridInlineEditing.cancelEditing();
      }
    });
    return columnModel;
  }

  private void createGrid(StimateBufferedLoader stimateLoader) { // NOSONAR
    // The column model has to exist before the grid, because the grid's tree column is chosen from
    // it.
    AbiColumnModel<Record> columnModel = createColumnModel();
    // грид
    grid = new StimateGrid(stimateLoader, new ListStore<Record>(RecordSetControl.MKP) {
      @Override
      public void fireEvent(GwtEvent<?> event) {
        if (disableStoreEvent) {
          return;
        }
        super.fireEvent(event);
      }
    }, columnModel, findTreeColumn(columnModel));

    // The view config, the tab index and the editing are set up before any handlers are added, so
    // the handlers below can rely on stimateGridInlineEditing not being null.
    setViewConfig();
    grid.setTabIndex(0);

    // Editing that was requested before the refresh starts here, once rows exist. A pending new
    // record takes priority over a pending column. A column's request is cleared after use, so it
    // runs only once; a new record's stays until the record is saved or its edit completes, as the
    // reload of the save that createRecord sends at once closes the editor: the saved record, then
    // active, is edited after that reload.
    grid.addRefreshHandler(e -> {
      if (startEditAfterRefresh != null) {
        // The pending record is used if the store holds it, and the active record otherwise.
        // Editing starts only when that record is in the store. If neither record is present, the
        // request stays pending for a later refresh.
        Record model = grid.getStore().indexOf(startEditAfterRefresh) != -1 ? startEditAfterRefresh : recordSetContext.getActiveRecord();
        if (model != null && grid.getStore().indexOf(model) != -1) {
          startEditing(model, null);
          startEditAfterRefresh = startEditAfterRefresh.isNewRecord() ? startEditAfterRefresh : null;
        }
      } else if ((startEditAfterRefreshCM != null) && (recordSetContext.getActiveRecord() != null)) {
        startEditing(recordSetContext.getActiveRecord(), startEditAfterRefreshCM);
        startEditAfterRefreshCM = null;
      }
    });

    customizeEditing();

    // A click on a sortable header does not sort here. It fires a multiple-sort event for the
    // column's metadata, and Shift held down is passed as the flag that adds this column to the
    // current sort.
    grid.addHeaderClickHandler(event -> {
      if (grid.getColumnModel().isSortable(event.getColumnIndex())) {
        grid.fireEvent(
            SortChangedEvent.createMultipleSortEvent(((StimateColumnConfig) (Object) grid.getColumnModel().getColumn(event.getColumnIndex())).getMetadata(), event.getEvent().getShiftKey()));
      }
    });

    // The column menu factory needs the view's header, so it is installed on the first view-ready
    // event. The handler then removes itself so it runs only once.
    grid.addViewReadyHandler(new ViewReadyHandler() {
      @Override
      public void onViewReady(ViewReadyEvent e) {
        customizeColumnMenu();
        ComponentHelper.removeHandler(grid, ViewReadyEvent.getType(), this);
      }
    });

    // A selection change while an editor is open first saves the edit and then cancels the change.
    // A second click is then needed to move the selection.
    grid.getSelectionModel().addBeforeSelectionHandler(e -> {
      if (stimateGridInlineEditing.isEditing()) {
        stimateGridInlineEditing.completeEditing();
        e.cancel();
      }
    });
    grid.getSelectionModel().addSelectionChangedHandler(e -> {
      // The status bar update is deferred, so it runs after the selection change has been fully
      // processed.
      Scheduler.get().scheduleDeferred(() -> grid.getView().fireUpdateStatusBar());
    });

    grid.addHeaderMarkerClickEventHandler(e -> {
      if (markerHandler != null) {
        // The marker handler decides the new state, and its result is written straight onto the
        // clicked header. Clicks do nothing while no MarkerHandler is set.
        e.getColumnHead().setMarked(markerHandler.onMarkerClick(((StimateColumnConfig) (Object) grid.getColumnModel().getColumn(e.getColumn())).getMetadata()));
      }
    });

    grid.getStore().addStoreDataChangeHandler(e -> {
      // возвращаем новую активную запись в стор, если её там нет
      Record selected = recordSetContext.getActiveRecord();
      // The active new record is put back after a reload that did not return it. If the store is
      // empty, the record is appended. Otherwise it is inserted just after the first stored record
      // with the same index value, and if no stored record shares that index, nothing is added.
      if ((selected != null) && selected.isNewRecord() && (grid.getStore().findModelWithKey("newRecordId") == null)) {
        if (grid.getStore().size() > 0) {
          for (Record r : grid.getStore().getAll()) {
            if (r.getIndex() == selected.getIndex()) {
              grid.getStore().add(grid.getStore().indexOf(r) + 1, selected);
              break;
            }
          }
        } else {
          grid.getStore().add(selected);
        }
      }

      // попробуем тут еще раз вернуть наши изменения
      for (Record model : grid.getStore().getAll()) {
        // Each loaded record's unsaved changes, kept by the context under its record id, are
        // replayed onto the store record. revert first clears whatever changes the store already
        // held, so the same change is never added twice.
        Map<String, PropertyChange<Record, RecordValue>> changes = recordSetContext.getChanges(model.getRecordId());
        if (changes != null) {
          // это чтоб не триггерить
          disableStoreEvent = true;
          Store.Record storeRecord = grid.getStore().getRecord(model);
          storeRecord.revert();
          for (PropertyChange<Record, RecordValue> change : changes.values()) {
            storeRecord.addChange(getValueProvider(change), change.getValue());
          }
          disableStoreEvent = false;
        }
      }
    });
    grid.setContextMenu(recordSetContext.getMenu());
    grid.addFastSearchStateChangedEventHandler(new FastSearchStateChangedEventHandler() {
      @Override
      public void onFastSearchStateChangedEvent(FastSearchStateChangedEvent event) {
        // While fast search is active, typing goes to the search instead of opening a cell editor.
        stimateGridInlineEditing.setStartEditingByKeyboardEventsEnabled(!event.isActive());
      }
    });
  }

  private void createPlugins() {
    // плагины
    fastSearchGridPlugin = new FastSearchGridPlugin() {
      @Override
      protected int getSelectedCol() {
        CellSelection<Record> cell = grid.getSelectionModel().getCellSelection();

        return cell == null ? -1 : cell.getCell();
      }
    };

    iconsPlugin = new IconsPlugin();

    gridRowStatusCellPlugin = new GridRowStatusCellPlugin<>();
  }

  /**
   * The menu factory builds a new menu each time a header menu opens, so the toggles show the sort
   * and grouping state current at that moment.
   */
  private void customizeColumnMenu() {
    grid.getView().getHeader().setMenuFactory(new HeaderContextMenuFactory() {
      @Override
      public Menu getMenuForColumn(int colIndex) {
        // It starts from the view's standard column menu and then adds entries after the standard
        // ones.
        Menu menu = grid.getView().createContextMenu(colIndex);
        StimateColumnConfig scc = (StimateColumnConfig) (Object) grid.getColumnModel().getColumn(colIndex);

        // Сортировка
        if (scc.isSortable()) {
          ToggleMenuItem item = new ToggleMenuItem();
          item.setText(DefaultMessages.getMessages().gridView_sortAscText());
          item.setIcon(grid.getView().getHeader().getAppearance().sortAscendingIcon());
          // Choosing ascending while the column is already ascending fires a remove-sort event. In
          // any other state it fires a single-column ascending sort, which replaces the other sort
          // columns.
          item.addSelectionHandler(event -> {
            if (SortDir.ASC != scc.getSortState()) {
              grid.fireEvent(SortChangedEvent.createSingleSortEvent(scc.getMetadata(), SortDir.ASC));
            } else {
              grid.fireEvent(SortChangedEvent.createRemoveSortEvent(scc.getMetadata()));
            }
          });
          if (SortDir.ASC == scc.getSortState()) {
            item.setToggle(true);
          }
          menu.add(item);
          item = new ToggleMenuItem();
          item.setText(DefaultMessages.getMessages().gridView_sortDescText());
          item.setIcon(grid.getView().getHeader().getAppearance().sortDescendingIcon());
          // This follows the same rule for descending: choosing the current direction again
          // removes this column's sort.
          item.addSelectionHandler(event -> {
            if (SortDir.DESC != scc.getSortState()) {
              grid.fireEvent(SortChangedEvent.createSingleSortEvent(scc.getMetadata(), SortDir.DESC));
            } else {
              grid.fireEvent(SortChangedEvent.createRemoveSortEvent(scc.getMetadata()));
            }
          });
          if (SortDir.DESC == scc.getSortState()) {
            item.setToggle(true);
          }
          menu.add(item);

        }

        // Группировка
        if (recordSetContext.isGroupable()) {
          menu.add(new SeparatorMenuItem());
          if (scc.isGroupable()) {
            MenuItem groupItem;
            if (scc.isGrouping()) {
              groupItem = new MenuItem("Снять группировку", e -> grid.fireEvent(new GroupingColumnEvent(scc, false)));
            } else {
              groupItem = new MenuItem("Группировать по этому полю", e -> grid.fireEvent(new GroupingColumnEvent(scc, true)));
            }
            menu.add(groupItem);
          }

          // The extended grouping item appears only after addHandlers has received an
          // ExtendedRowGroupingSettingsDialogHandler.
          if (extendedRowGroupingSettingsDialogHandler != null) {
            MenuItem extendedGroupingMenuItem = new MenuItem("Расширенная группировка",
                e -> extendedRowGroupingSettingsDialogHandler.showRowGroupingSettingsDialog());
            menu.add(extendedGroupingMenuItem);
          }
        }

        // Быстрый поиск
        if (fastSearchGridPlugin != null) {
          // The plugin may return null for a column, and then no separator or item is added.
          MenuItem mi = fastSearchGridPlugin.getMenuItem(colIndex);
          if (mi != null) {
            menu.add(new SeparatorMenuItem());
            menu.add(fastSearchGridPlugin.getMenuItem(colIndex));
          }
        }

        return menu;
      }
    });
  }

  private void customizeEditing() { // NOSONAR
    // The editing object and its two handlers are created only once, on the first call from
    // createGrid. Later calls from rebuild only rebuild the editors.
    if (stimateGridInlineEditing == null) {
      stimateGridInlineEditing = createStimateGridInlineEditing();
      // A completed edit clears a pending new record, so the next refresh does not start editing
      // it again.
      stimateGridInlineEditing.addCompleteEditHandler(e -> startEditAfterRefresh = null);

      stimateGridInlineEditing.addBeforeStartEditHandler(e -> {
        // Nothing is done if another handler has already cancelled this start.
        if (e.isCancelled()) {
          return;
        }
        Grid.GridCell cell = e.getEditCell();

        if (cell != null) {
          Record record = grid.getStore().get(e.getEditCell().getRow());
          ColumnConfig<Record, ?> cc = grid.getColumnModel().getColumn(cell.getCol());

          // Outside listeners get a chance to veto editing this record and column through a
          // BeforeStartEditRecordEvent, and its cancelled flag is copied back onto the start-edit
          // event.
          BeforeStartEditRecordEvent event = new BeforeStartEditRecordEvent(record, ((StimateColumnConfig) cc).getMetadata());
          grid.fireEvent(event);
          e.setCancelled(event.isCancelled());
          if (!e.isCancelled()) {
            // Once the edit is allowed, the cell editor of that column is told which record it
            // edits and which text checker to use. The checker is the one last passed to
            // addHandlers, or null if none was passed.
            RecordSetFieldCell rsfc = ((RecordSetField) (Object) e.getSource().getEditor(e.getSource().getEditableGrid().getColumnModel().getColumn(e.getEditCell().getCol())))
                .getCell();
            rsfc.setRecord(record);
            rsfc.setTextChecker(textChecker);
          }
        }
      });
    }

    // Всегда заново удаляем и добавляем все редакторы
    stimateGridInlineEditing.clearEditors();
    for (ColumnMetadata columnMetadata : recordSetContext.getTableMetadata().getGrid().getColumns()) {
      initEditor(columnMetadata);
    }
  }

  /**
   * A column is chosen only for tree grids, and null is returned for other grids. The configured
   * tree column name is first resolved through ColumnMetadataUtils, and the config of the first
   * matching metadata id is used. If that fails, the first column that is visible and not a
   * NotSelectableColumnConfig is used. null is also returned when no column fits.
   */
  private ColumnConfig<Record, ?> findTreeColumn(ColumnModel<Record> columnModel) {
    BaseTableMetadata<?> tableMetadata = recordSetContext.getTableMetadata();
    if (tableMetadata.getGrid().isTree()) {
      String treeColumn = tableMetadata.getGrid().getTreeColumn();
      if (!Strings.isNullOrEmpty(treeColumn)) {
        List<ColumnMetadata> columnMetadatas = ColumnMetadataUtils.getColumnsMetadata(tableMetadata.getGrid().getColumns(), treeColumn);
        if (!columnMetadatas.isEmpty()) {
          ColumnConfig<Record, ?> column = columnModel.findColumnConfig(columnMetadatas.get(0).getId());
          if (column != null) {
            return column;
          }
        }
      }

      // Попробуем взять первую видимую колонку
      for (ColumnConfig<Record, ?> columnConfig : columnModel.getColumns()) {
        if (columnConfig instanceof NotSelectableColumnConfig) {
          continue;
        }
        if (!columnConfig.isHidden()) {
          return columnConfig;
        }
      }
    }
    return null;
  }

  /**
   * Reads the value provider of a PropertyChange (its private field access) through JSNI, because
   * the GXT class does not expose it.
   */
  private native <M, V> ValueProvider<M, V> getValueProvider(PropertyChange<M, V> propertyChange) /*-{
		return propertyChange.@com.sencha.gxt.data.shared.Store.PropertyChange::access;
  }-*/;

  private void setViewConfig() {// NOSONAR
    grid.getView().setViewConfig(new GridViewConfig<Record>() {
      @Override
      public String getColStyle(Record model, ValueProvider<? super Record, ?> valueProvider, int rowIndex, int colIndex) {
        ColumnConfig<Record, ?> cc = grid.getColumnModel().getColumn(colIndex);

        // Fixed plugin columns, such as the icons and row status columns when they are
        // FixedColumnConfigGridPlugin instances, get no custom cell style.
        if (grid.getColumnModel().getColumn(colIndex) instanceof FixedColumnConfigGridPlugin) {
          return "";
        }

        // Data columns are styled by the context's cell decorator from their metadata. When the
        // context has no decorator, they get an empty style.
        if ((cc instanceof StimateColumnConfig) && (recordSetContext.getCellDecorator() != null)) {
          return recordSetContext.getCellDecorator().getCellStyle(model, ((StimateColumnConfig) cc).getMetadata(), recordSetContext.getTableMetadata());
        }

        return "";
      }

      @Override
      public String getRowStyle(Record model, int rowIndex) {
        // The row style comes from the decorator too, and is empty when the context has none.
        return recordSetContext.getCellDecorator() != null ? recordSetContext.getCellDecorator().getRowStyle(model, recordSetContext.getTableMetadata()) : "";
      }
    });
  }

  /**
   * With no column given, editing starts in the first visible StimateColumnConfig whose metadata
   * is editable. For example, with columns [icons, status, hidden editable A, read-only B,
   * editable C], it picks C at index 4. With a column given, that column's index is used even if
   * the column is hidden or read-only. When the row or the column is -1, an error is logged and
   * nothing is edited.
   */
  private void startEditing(Record model, ColumnMetadata columnMetadata) {
    int row = grid.getStore().indexOf(model);
    int col = -1;
    if (columnMetadata == null) {
      for (ColumnConfig<Record, ?> cc : grid.getColumnModel().getColumns()) {
        if (cc.isHidden()) {
          continue;
        }
        if (cc instanceof StimateColumnConfig) {
          if (((StimateColumnConfig) cc).getMetadata().isEditable()) {
            col = grid.getColumnModel().indexOf(cc);
            break;
          }
        }
      }
    } else {
      ColumnConfig<Record, RecordValue> columnConfig = (ColumnConfig<Record, RecordValue>) grid.getColumnModel().findColumnConfig(columnMetadata.getId());
      col = grid.getColumnModel().indexOf(columnConfig);
    }
    if ((col != -1) && (row != -1)) {
      final Grid.GridCell gridCell = new Grid.GridCell(row, col);
      new DelayedTask() { // начинаем редактирование с небольшой задержкой
        @Override
        public void onExecute() {
          // The editing starts 40 ms later through a DelayedTask, so the view work still running
          // from the refresh finishes before the editor opens.
          stimateGridInlineEditing.startEditing(gridCell);
        }
      }.delay(40);
    } else {
      log.error("не найдена ячейка для редактирования");
    }
  }

  /**
   * This copies the context's state onto the data column headers. Sort configs are keyed by sort
   * field and group configs by field name, so a later duplicate replaces an earlier one. Each
   * column's sort state is looked up by the sort field name that ColumnMetadataUtils resolves for
   * it, which may differ from its own field name. A column with no match has its sort state set to
   * null.
   */
  protected void updateSortAndGroupRowConfigs() {
    Map<String, SortInfoBean> sorts = new HashMap<>(0);
    for (SortInfoBean sib : recordSetContext.getSortConfigs()) {
      sorts.put(sib.getSortField(), sib);
    }

    Map<String, GroupRowConfig> rowGroups = new HashMap<>(0);
    for (GroupRowConfig grc : recordSetContext.getGroupRowConfigs()) {
      rowGroups.put(grc.getColumnMetadata().getFieldName(), grc);
    }

    Set<ColumnMetadata> marks = recordSetContext.getMarkConfigs();

    ColumnMetadata[] columns = recordSetContext.getTableMetadata().getGrid().getColumns();
    for (ColumnConfig<Record, ?> cc : grid.getColumnModel().getColumns()) {
      if (cc instanceof StimateColumnConfig) {
        StimateColumnConfig scc = (StimateColumnConfig) cc;
        String fieldName = scc.getFieldName();

        // Устанавливаем сортировки
        String sortFiledName = ColumnMetadataUtils.getSortFieldName(columns,
            fieldName);
        scc.setSortState(sorts.containsKey(sortFiledName) ? sorts.get(sortFiledName).getSortDir() : null);

        // Настройка группировок
        scc.setInGrouping(rowGroups.containsKey(fieldName));

        // Настройка отметок на столбцах
        scc.setMarked(marks.contains(scc.getMetadata()));
      }
    }
  }

  /**
   * Order matters: sort and grouping states go onto the headers first, then the store is emptied
   * and the selection is restored before the view reloads. The selection is applied again at the
   * end because the reload can reset it; then the status bar is told the count and selection, as
   * the card tells it on its refresh (updateSelection fires no selection change).
   */
  private void refresh(boolean preserveState) {
    updateSortAndGroupRowConfigs();

    // Emptying the store means the reload fetches every row again. The data-change handler in
    // createGrid then restores the new record and the pending changes.
    grid.getStore().clear();
    grid.getSelectionModel().updateSelection(recordSetContext.getActiveRecord(), recordSetContext.getSelectedRecords());
    // An open editor is cancelled without saving, because its row is about to be reloaded.
    stimateGridInlineEditing.cancelEditing();
    // With a selection and preserveState false, the view scrolls to the selected record. Otherwise
    // the view is refreshed in place, which keeps the current scroll position.
    if (grid.getSelectionModel().getSelectedItem() != null && !preserveState) {
      grid.getView().makeVisible(grid.getSelectionModel().getSelectedItem());
    } else {
      grid.getView().refresh();
    }
    gridRowStatusCellPlugin.forceRefresh();
    grid.getSelectionModel().updateSelection(recordSetContext.getActiveRecord(), recordSetContext.getSelectedRecords());
    grid.getView().fireUpdateStatusBar();
  }

  /**
   * Enabling switches the selection model to SIMPLE. Disabling restores the mode seen on the first
   * call. When that restored mode is SINGLE and several items are selected, all but the last item
   * in the selection list are deselected. For example, [A, B, C] keeps only C.
   */
  public void setSaveSelectionModeEnable(boolean enable) {
    StimateGridCellSelectionModel selectionModel = getGrid().getSelectionModel();
    if (initSelectionMode == null) {
      this.initSelectionMode = grid.getSelectionModel().getSelectionMode();
    }
    SelectionMode newSelectionMode = enable ? SelectionMode.SIMPLE : initSelectionMode;
    if (newSelectionMode == SelectionMode.SINGLE) {
      if (!Lists.isNullOrEmpty(selectionModel.getSelectedItems())) {
        if (selectionModel.getSelectedItems().size() > 1) {
          List<Record> items = new ArrayList<>(selectionModel.getSelectedItems());
          items.remove(items.size() - 1);
          selectionModel.deselect(items);
        }
      }
    }
    selectionModel.setSelectionMode(newSelectionMode);
  }
}
