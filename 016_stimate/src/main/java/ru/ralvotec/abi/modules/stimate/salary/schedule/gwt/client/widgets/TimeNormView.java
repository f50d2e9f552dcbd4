/*
 * Shows and edits a yearly work-time norm as a grid with one row per month, one column per day and
 * a total column. A toolbar sets the year, a type and a shift mask. Each change is written into
 * the shared TimesheetContext and followed by a GetNormValues request. prepareData turns the reply
 * into the records list, which the buffered loader serves to the grid by offset or by index id. In
 * the hours type a committed cell edit sends ChangeWorkModeNorm and reloads; in the days type a
 * double-click opens a dialog filled by GetDayRange, whose Set button sends SetDayRange and
 * reloads.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.ToggleGroup;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CellDoubleClickEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.IntegerSpinnerField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiComboBoxCell;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.FontStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ShowParamValuesHistoryEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.ClickableCellWithToolTip;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid.StimateGrid;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc.TimesheetContext;

/**
 * Fills the DetailView contract: loadData ignores the master record and reloads from the context,
 * and isEditable and setEditable are fixed to false and a no-op, while editability here is
 * switched by the type radio buttons.
 */
public class TimeNormView implements DetailView {

  /**
   * Builds the table shape this view reads: 33 grid columns and a field list of the same 33 names
   * in the same order, so field index i matches column i (0 Month, 1 to 31 Day1 to Day31, 32
   * Day32).
   */
  public static final SimpleTableMetadata createTableMetadata() {
    SimpleTableMetadata metadata = new SimpleTableMetadata("Норма времени", String.valueOf(2004));
    GridMetadata grid = new GridMetadata();
    grid.setColumns(createColumnMetadas());
    metadata.setGrid(grid);
    metadata.setFields(getFields());
    return metadata;
  }

  private static ColumnMetadata[] createColumnMetadas() {
    ColumnMetadata[] columns = new ColumnMetadata[33];
    // The month column is read-only and bold; prepareData puts the locale month name into its
    // slot.
    columns[0] = new StimateFieldMetadataBuilder()
        .id("Month").fieldName("Month").header("Месяц")
        .dataType(1).width(70).editable(false)
        .headerAlign(AlignType.CENTER)
        .valueFontStyle(new FontStyle[]{FontStyle.BOLD})
        .asColumnMetadata();
    // Day columns use the bare day number as id but Day<n> as field name; onRecordChange and
    // showTimeSettingsDialog parse the column path as an integer day, so column 14 yields day 14.
    // Only these columns are built with onHint, which hasTooltip reads to turn on weekday
    // tooltips.
    for (int i = 1; i < 32; i++) {
      columns[i] = new StimateFieldMetadataBuilder()
          .id(String.valueOf(i)).fieldName("Day" + i).header(String.valueOf(i))
          .editable(true).dataType(1).onHint("1").headerAlign(AlignType.CENTER)
          .valueAlign(AlignType.CENTER).width(28)
          .asColumnMetadata();
    }
    // The total column's id Day32 is not a plain number, so Util.parseInt in
    // showTimeSettingsDialog gives -1 for it and a double-click there opens nothing.
    columns[32] = new StimateFieldMetadataBuilder()
        .id("Day32").fieldName("Day32").header("Итого").width(100).editable(false)
        .headerAlign(AlignType.CENTER)
        .valueFontStyle(new FontStyle[]{FontStyle.BOLD})
        .valueBackgroundColor("#FAF9DC")
        .asColumnMetadata();
    return columns;
  }

  /**
   * Must stay in step with createColumnMetadas, since prepareData sizes each row's data and
   * properties arrays from this list's length.
   */
  private static String[] getFields() {
    String[] fields = new String[33];
    fields[0] = "Month";
    for (int i=1; i< 32; i++)
      fields[i] = "Day" + i;
    fields[32] = "Day32";
    return fields;
  }

  private final VerticalLayoutContainer container = new VerticalLayoutContainer();

  private static final String MASK_SUMM = "Суммарные";
  private static final String MASK_DAY = "Дневные";
  private static final String MASK_EVENING = "Вечерние";
  private static final String MASK_NIGHT = "Ночные";

  private static final String TYPE_DAYS = "Дни";
  private static final String TYPE_HOURS = "Часы";
  private static final String TYPE_PRODUCTION = "Выработка";

  /**
   * Full standalone month names of the current locale, indexed 0 to 11; prepareData picks one with
   * the reply's 1-based month Number minus one.
   */
  private static final String[] MONTH_NAMES = LocaleInfo.getCurrentLocale().getDateTimeFormatInfo().monthsFullStandalone();

  /**
   * Enabled only while the hours type is selected; changeType switches it on and off.
   */
  private ComboBox<String> maskComboBox;

  private final SimpleTableMetadata tableMetadata;
  private TimesheetContext timesheetContext;
  private final GroupsContext groupsContext;
  private final String module;
  /**
   * One shared set of six dialog parameters; loadProperties overwrites each item's value, object
   * reference and check state before every dialog opens, so values from a previous day do not
   * carry over.
   */
  private final ParamsMetadata paramsMetadata;

  // Все записи в гриде
  private List<Record> records = new ArrayList<>(12);
  /**
   * Serves grid pages straight from records; prepareData re-inits it with the new row count after
   * each refill.
   */
  private StimateBufferedLoader stimateLoader;

  private RecordSetContext<SimpleTableMetadata> recordSetContext;
  private GridRecordSetView2 gridView;

  /**
   * paramsMetadata and the toolbar are built before createGrid, so no toolbar handler may fire
   * until createGrid has set timesheetContext, recordSetContext and gridView. The grid goes in
   * second, under the toolbar, and takes the remaining space.
   */
  public TimeNormView(SimpleTableMetadata tableMetadata, String module, GroupsContext groupsContext) {
    this.groupsContext = groupsContext;
    this.tableMetadata = tableMetadata;
    this.paramsMetadata = createParamsMetadata();
    this.module = module;

    container.add(createToolBar());
    createGrid();
    container.add(gridView.asWidget(), new VerticalLayoutContainer.VerticalLayoutData(1, 1));
  }

  @Override
  public Widget asWidget() {
    return container;
  }

  @Override
  public void clearData() {
    // Clearing the active record first means the next prepareData has no index to restore and
    // selects row 0; with records empty the loader then answers an empty page.
    recordSetContext.setActiveRecord(null);
    recordSetContext.setSelectedRecords(null);
    records.clear();
    gridView.refresh();
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public void loadData(Record masterModel) {
    // The master record is not used; the request takes its mode id from timesheetContext.
    reloadDetail();
  }

  @Override
  public void setEditable(boolean editable) {
  }

  /**
   * Maps the combo label to the mask code sent with GetNormValues: Суммарные 7, Дневные 1,
   * Вечерние 2, Ночные 4, anything else -1; the grid then reloads with the new mask.
   */
  private void changeMask(ValueChangeEvent<?> e) {
    String shift = (String) e.getValue();
    switch (shift) {
      case MASK_SUMM:
        timesheetContext.setMask("7");
        break;
      case MASK_DAY:
        timesheetContext.setMask("1");
        break;
      case MASK_EVENING:
        timesheetContext.setMask("2");
        break;
      case MASK_NIGHT:
        timesheetContext.setMask("4");
        break;
      default:
        timesheetContext.setMask("-1");
        break;
    }
    reloadDetail();
  }

  /**
   * The ToggleGroup event carries the selected radio button, matched here by its label. Only the
   * hours type (2) enables the mask combo and grid editing; days (1), production (4) and any other
   * label (-1) disable both. updateEditable follows setEditable so the grid picks up the new flag.
   */
  private void changeType(ValueChangeEvent<?> e) {
    String buttonName = ((RadioButton) e.getValue()).getText();
    switch (buttonName) {
      case TYPE_DAYS:
        timesheetContext.setType("1");
        maskComboBox.setEnabled(false);
        recordSetContext.setEditable(false);
        gridView.updateEditable();
        break;
      case TYPE_HOURS:
        timesheetContext.setType("2");
        maskComboBox.setEnabled(true);
        recordSetContext.setEditable(true);
        gridView.updateEditable();
        break;
      case TYPE_PRODUCTION:
        timesheetContext.setType("4");
        maskComboBox.setEnabled(false);
        recordSetContext.setEditable(false);
        gridView.updateEditable();
        break;
      default:
        timesheetContext.setType("-1");
        maskComboBox.setEnabled(false);
        recordSetContext.setEditable(false);
        gridView.updateEditable();
        break;
    }
    reloadDetail();
  }

  /**
   * Saves one day's norm with a 1-based month, sending the day both as Days and in the value's
   * parameter name: an edit of March 5 to 8 sends Month 3, Days 5 and Day5 "8". onAny ignores both
   * its result and its error, so the grid is re-read after every attempt.
   */
  private void changeWorkModeNorm(int month, int day, String value) {
    RpcRequest request = new RpcRequest(module, "ChangeWorkModeNorm")
        .addParameter("Mode", groupsContext.getActiveId())
        .addParameter("Year", timesheetContext.getYear())
        .addParameter("Month", month)
        .addParameter("Days", day)
        .addParameter("Day" + day, value);
    StimateCommonRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>() {
      @Override
      protected void onAny(Void result, Throwable caught) {
        reloadDetail();
      }
    });
  }

  /**
   * The year is stored as the spinner Integer's decimal string; the tooltip, the dialog heading
   * and the requests parse it back or send it as is.
   */
  private void changeYear(ValueChangeEvent<Integer> e) {
    timesheetContext.setYear(e.getValue().toString());
    reloadDetail();
  }

  /**
   * Every column gets a RecordSetGridCell whose tooltips go through ScheduleToolTipLoaderConfig,
   * but hasTooltip lets only onHint columns show them.
   */
  private ColumnConfigsFactory createColumnFactory() {
    ColumnConfigsFactory columnConfigFactory = new RecordSetGridColumnConfigsFactory() {
      @Override
      public RecordSetGridCell createRenderingCell(final ColumnMetadata metadata) {
        return new RecordSetGridCell(metadata) {

          @Override
          protected ClickableCellWithToolTip.CellToolTipLoaderConfig createToolTipLoaderConfig(Cell.Context context, Element parent, RecordValue value) {
            return new ScheduleToolTipLoaderConfig(this, context, parent, value);
          }

          @Override
          protected boolean hasTooltip() {
            return this.metadata.isOnHint();
          }

          @Override
          protected void loadTooltip(ClickableCellWithToolTip.CellToolTipLoaderConfig loadConfig, AsyncCallback<String> callback) {
            // The cast holds because createToolTipLoaderConfig above builds only
            // ScheduleToolTipLoaderConfig objects.
            ScheduleToolTipLoaderConfig config = (ScheduleToolTipLoaderConfig) loadConfig;
            // an emptied cell holds no value until the reload
            String value = config.getValue() != null ? config.getValue().getText() : null;
            // Cells marked x get an empty tooltip and skip the date lookup.
            if (value != null && value.equals("x")) {
              callback.onSuccess("");
              return;
            }
            // строка грида - месяц, колонка - день (перед днями колонки значков, состояния и месяца)
            String dayName = DateTimeFormat.getFormat("EEEE").format(new DateWrapper(
                Integer.parseInt(timesheetContext.getYear()), config.getContext().getIndex(), config.getContext().getColumn() - 2).asDate());
            // The row index is the zero-based month as DateWrapper takes it, and column 3 is day
            // 1. Text 8 at row 1, column 7 gives "8 " plus the full weekday name of February 5; an
            // empty or null text gives the weekday alone.
            callback.onSuccess((value != null && value.length() > 0 ? value +" " : "")+dayName);
          }
        };
      }
    };
    return columnConfigFactory;
  }

  private void createGrid() {

    // Context defaults must match the toolbar's starting state: the current year as in the
    // spinner, mask 7 as the Суммарные combo value, and type 1 as the preselected Дни radio, with
    // the record set kept non-editable as changeType does for days.
    this.timesheetContext = new TimesheetContext(groupsContext);
    this.timesheetContext.setYear(String.valueOf(new DateWrapper().getFullYear()));
    this.timesheetContext.setMask("7");
    this.timesheetContext.setType("1");

    // A record's id is its row index as a string; the id-based load below matches on it.
    stimateLoader = new StimateBufferedLoader(r -> String.valueOf(r.getIndex())) {
      @Override
      public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
        // An empty list answers any page with no rows, before the bounds check.
        if (records.size() == 0) {
          callback.onSuccess(Collections.<Record>emptyList());
          return;
        }
        // Pages are clipped at the list end: with 12 rows, offset 10 and count 5 return rows 10
        // and 11, while offset 15 makes start exceed end and the page fails.
        int start = offset;
        int end = Math.min(records.size(), offset + count);
        if (start > end) {
          callback.onFailure(new Throwable("Ошибка обработки записей."));
        } else {
          // subList is a view over records, not a copy; RecordUtils.setAttributes is applied with
          // the table's field names before the page is handed on.
          List<Record> loadedRecords = records.subList(start, end);
          RecordUtils.setAttributes(loadedRecords.toArray(new Record[0]), tableMetadata.getFields());
          callback.onSuccess(loadedRecords);
        }
      }

      @Override
      public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
        // Walks records in order and keeps those whose index id was asked for, resetting each kept
        // record's index to its current position.
        List<Record> loadedRecords = new ArrayList<>(0);
        for (Record r : records) {
          if (recordsId.contains(getRecordId(r))) {
            loadedRecords.add(r);
            r.setIndex(records.indexOf(r));
          }
        }
        callback.onSuccess(loadedRecords);
      }
    };
    // Starts with zero rows, since records is still empty here.
    stimateLoader.init(records.size());

    recordSetContext = new RecordSetContext<>(tableMetadata);
    recordSetContext.setEditable(false);
    // Selection is not restored by id; prepareData reselects the active row by its index after
    // each reload.
    recordSetContext.setRestoreSelectionById(false);
    // Builds a space-separated style string from the cell's properties: text color, then
    // background color, then text style; a cell with no properties object gets an empty string.
    recordSetContext.setCellDecorator(new RecordCellDecorator() {
      @Override
      public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata) {
        StringBuilder result = new StringBuilder();
        RecordValueProperties properties = record.getProperty(metadata.getFieldName());
        if (properties != null) {
          String color = properties.getColor();
          if (!Strings.isNullOrEmpty(color))
            result.append(StyleUtils.injectColorStyle(color) + " ");
          String backColor = properties.getBackColor();
          if (!Strings.isNullOrEmpty(backColor))
            result.append(StyleUtils.injectBackgroundColorStyle(backColor) + " ");
          // The text style is appended even when both colors are empty.
          result.append(GridUtils.getTextStyle(properties.getStyle()) + " ");
        }
        return result.toString();
      }
    });

    gridView = new GridRecordSetView2(stimateLoader, recordSetContext, createColumnFactory());

    gridView.addHandlers(createRecordSetViewHandler());
    gridView.getGrid().ensureDebugId("scheduleDetailGrid");
    gridView.getGrid().setColumnReordering(false);   //запрет локального изменения порядка следования колонок
    gridView.setIconsColumnVisible(false); //отключим колонку с иконками
    for (ColumnConfig<Record, ?> cc : gridView.getGrid().getColumnModel().getColumns()) {
      cc.setMenuDisabled(true); // не будем давать открывать меню
    }
    gridView.setBorders(false);
    // Double-clicks go to showTimeSettingsDialog, which acts only in the days type.
    gridView.getGrid().addCellDoubleClickHandler(this::showTimeSettingsDialog);
    // Applies the starting non-editable state to the grid.
    gridView.updateEditable();
  }

  /**
   * One handler object serves both record edits and selection changes through the ViewHandler
   * interface.
   */
  private RecordSetView2.RecordSetViewHandler createRecordSetViewHandler() {
    return new ViewHandler() {
      @Override
      public void onRecordChange(StoreRecordChangeEvent<Record> e) {
        e.getSource().commitChanges();  // позволяет в явном виде обновить значения в гриде
        // an emptied cell's editor gives no value: its day is sent with none
        RecordValue recordValue = (RecordValue) e.getRecord().getValue(e.getProperty());
        String value = recordValue != null ? recordValue.getText() : null;
        // The row index is the zero-based month and the column path is the day, so an edit at row
        // 2 under column 5 sends month 3, day 5.
        int month = e.getRecord().getModel().getIndex();
        // Deferred, so the request runs after the current store event has been handled.
        Scheduler.get().scheduleDeferred(() -> changeWorkModeNorm(month + 1, Integer.parseInt(e.getProperty().getPath()), value));
      }

      @Override
      public void onSelectionChanged(SelectionChangedEvent<Record> event) {
        // Keeps the context's active and selected records in step with the grid, so prepareData
        // can restore the active row by index after a reload.
        recordSetContext.setActiveRecord(gridView.getSelectedItem());
        recordSetContext.setSelectedRecords(gridView.getSelectedItems());
      }
    };
  }

  /**
   * monthZeroOffset is the grid row index; it is shifted to 1-based only when saving. The property
   * grid is read-only unless the day is fixed, the checkbox switches that live, and of the two
   * buttons, which both close the dialog, only Set saves.
   */
  private StimateDialog createTimeSettingsDialog(boolean fixed, int monthZeroOffset, int day, ParamsMetadata paramsMetadata) {
    StimateDialog dialog = new StimateDialog();
    // The heading date takes the zero-based month as DateWrapper expects.
    dialog.setHeadingHtml("Настройка рабочего времени для даты " + ClientFormats.DATE_TEXT_FORMAT.format(new DateWrapper(
        Integer.parseInt(timesheetContext.getYear()), monthZeroOffset, day).asDate()));
    dialog.setWidth(400);
    dialog.setHeight(270);

    CheckBox fixedCheckBox = new CheckBox();
    fixedCheckBox.setBoxLabel("Фиксированное время");
    fixedCheckBox.setValue(fixed);
    // not floated: a floated box takes no height in the layout, and the grid below then covered it from the mouse

    SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = createTimeSettingsPropertyGrid(paramsMetadata);
    propertiesGrid.setReadOnly(!fixed);     //включим возможность редактирования при необходимости

    VerticalLayoutContainer mainContainer = new VerticalLayoutContainer();
    mainContainer.add(fixedCheckBox, new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(5, 0, 0, 0)));
    mainContainer.add(propertiesGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1, new Margins(0, 0, 0, 0)));

    fixedCheckBox.addValueChangeHandler(e -> propertiesGrid.setReadOnly(!e.getValue()));      //прозрачным образом перекидываем на грид доступность для редактирования

    dialog.setWidget(mainContainer);
    dialog.setModal(true);
    dialog.setHideOnButtonClick(true);
    dialog.setPredefinedButtons(StimateDialogButtons.StimatePredefinedButton.SET, StimateDialogButtons.StimatePredefinedButton.CLOSE);
    dialog.addStimateDialogHideHandler(e -> {
      // Passes every store row together with the checkbox's current value; saveTimeSettings itself
      // drops the read-only rows.
      if (e.getHideButton().equals(StimateDialogButtons.StimatePredefinedButton.SET))
        saveTimeSettings(fixedCheckBox.getValue(),  monthZeroOffset + 1, day, propertiesGrid.getStore().getAll());
    });
    // Fills the store through loadPropertyStore from paramsMetadata's items, which loadProperties
    // has just updated.
    propertiesGrid.reload();

    return dialog;
  }

  /**
   * History, complete-edit, per-property set and state-change hooks do nothing, so edited values
   * stay in the store until saveTimeSettings reads them.
   */
  private SimpleStimatePropertiesGrid<StimateFieldProperty> createTimeSettingsPropertyGrid(ParamsMetadata paramsMetadata) {
    SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(
        PropertyGridHelper.createPropertyStore(),
        paramsMetadata.getPath()) {

      @Override
      public void onShowParamValuesHistory(ShowParamValuesHistoryEvent event) {
        // В данном случае не реализуем
      }

      @Override
      protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
        // Runs synchronously, so success is reported right after the store is filled.
        PropertyGridHelper.fillProperyStore(propertiesGrid, paramsMetadata.getItems(), true);
        callback.onSuccess(null);
      }

      @Override
      protected void onCompleteEdit(CompleteEditEvent<StimateFieldProperty> event) {
      }

      @Override
      protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {
      }

      @Override
      protected void onStateValueChanged(StateValueChangedEvent event) {

      }
    };
    propertiesGrid.setBorders(true);
    return propertiesGrid;
  }

  private ToolBar createToolBar() {
    ToggleGroup type = new ToggleGroup();

    // The three radios share the group name mode and the ToggleGroup, whose value-change event
    // hands changeType the selected button.
    RadioButton radio1 = new RadioButton("mode", TYPE_DAYS);
    RadioButton radio2 = new RadioButton("mode", TYPE_HOURS);
    RadioButton radio3 = new RadioButton("mode", TYPE_PRODUCTION);
    radio1.getElement().getStyle().setProperty("fontSize", "10pt");
    radio2.getElement().getStyle().setProperty("fontSize", "10pt");
    radio3.getElement().getStyle().setProperty("fontSize", "10pt");
    // Дни is preselected to match type 1 set in createGrid.
    radio1.setValue(true);
    type.add(radio1);
    type.add(radio2);
    type.add(radio3);
    type.addValueChangeHandler(this::changeType);

    ListStore<String> maskStore = new ListStore<>(new StringKeyProvider());
    maskStore.add(MASK_SUMM);
    maskStore.add(MASK_DAY);
    maskStore.add(MASK_EVENING);
    maskStore.add(MASK_NIGHT);
    maskComboBox = new ComboBox<>(new AbiComboBoxCell(maskStore, new StringLabelProvider<>()));
    maskComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
    // Set with events off, so changeMask does not run here, before createGrid has created
    // timesheetContext.
    maskComboBox.setValue(MASK_SUMM, false);
    // Starts disabled, as changeType leaves it for the days type.
    maskComboBox.setEnabled(false);
    maskComboBox.setAllowBlank(false);
    // Not editable, so the value can only be one of the four store labels that changeMask maps.
    maskComboBox.setEditable(false);
    maskComboBox.setTypeAhead(false);
    maskComboBox.addValueChangeHandler(this::changeMask);
    maskComboBox.addSelectionHandler(e -> maskComboBox.finishEditing());

    IntegerSpinnerField yearSpinner = new IntegerSpinnerField();
    yearSpinner.setWidth(60);
    yearSpinner.setValue(new DateWrapper().getFullYear());
    yearSpinner.addValueChangeHandler(this::changeYear);
    yearSpinner.addSelectionHandler(e -> yearSpinner.finishEditing());
    yearSpinner.setMinValue(1917);

    ToolBar toolBar = new ToolBar();
    toolBar.add(yearSpinner);
    toolBar.add(radio1);
    toolBar.add(radio2);
    toolBar.add(radio3);
    toolBar.add(maskComboBox);
    return toolBar;
  }

  /**
   * Six dialog parameters in two groups: items 0 and 3 are header rows that take no input and show
   * a summary, and each is followed by two editable child rows (deep 1) for start and end.
   * loadProperties relies on this order, treating indexes 0 and 3 as the summaries.
   */
  private static ParamsMetadata createParamsMetadata() {
    ParamsMetadata paramsMetadata = new ParamsMetadata();
    paramsMetadata.setItems(
        new ParamMetadata[]{
            new StimateFieldMetadataBuilder()
                .id("1").fieldName("whole").header("Время работы").editStyle(new EditStyle[]{EditStyle.inputNotAllowed}).asParamMetadata(),
            new StimateFieldMetadataBuilder()
                .id("2").fieldName("wholeFrom").header("Начало").deep(1).editable(true).asParamMetadata(),
            new StimateFieldMetadataBuilder()
                .id("3").fieldName("wholeTill").header("Конец").deep(1).editable(true).asParamMetadata(),
            new StimateFieldMetadataBuilder()
                .id("4").fieldName("break").header("Перерыв").editStyle(new EditStyle[]{EditStyle.inputNotAllowed}).asParamMetadata(),
            new StimateFieldMetadataBuilder()
                .id("5").fieldName("breakFrom").header("Начало").deep(1).editable(true).asParamMetadata(),
            new StimateFieldMetadataBuilder()
                .id("6").fieldName("breakTill").header("Конец").deep(1).editable(true).asParamMetadata()
        });
    return paramsMetadata;
  }

  /**
   * Requests the day's range and opens the dialog only from the success callback, after the reply
   * arrives; the month is sent 1-based.
   */
  private void loadProperties(int monthZeroOffset, int day) {
    RpcRequest request = new RpcRequest(module, "GetDayRange")
        .addParameter("Mode", timesheetContext.getMasterActiveId())
        .addParameter("Year", timesheetContext.getYear())
        .addParameter("Month", monthZeroOffset+1)
        .addParameter("Day", day);
    StimateCommonRpc.Async.sendCommandReturnStimateIntermediateResponseParameter(request, null,
        new BaseAsyncCallback<StimateIntermediateResponseParameter>() {
        @Override
        protected void success(StimateIntermediateResponseParameter result) {
          Map<String, StimateIntermediateResponseParameter> paramsMap = result.asMap();

          for (int i = 0; i < paramsMetadata.getItems().length; i++) {
            ParamMetadata item = paramsMetadata.getItems()[i];
            String value;
            // Значения параметров заполняем вручную из ответа сервера
            if (i == 0) {
              // Joins the start and end into one summary: WholeFrom 08:00 and WholeTill 17:00 give
              // "с 08:00 до 17:00", only WholeTill gives "до 17:00", and neither gives an empty
              // string.
              value =
                  (!paramsMap.containsKey("WholeFrom") ? "" : "с " + paramsMap.get("WholeFrom").asString() + " ") +
                      (!paramsMap.containsKey("WholeTill") ? "" : "до " + paramsMap.get("WholeTill").asString());
            } else
            if (i == 3) {
              value =
                  (!paramsMap.containsKey("BreakFrom") ? "" : "с " + paramsMap.get("BreakFrom").asString() + " ") +
                      (!paramsMap.containsKey("BreakTill") ? "" : "до " + paramsMap.get("BreakTill").asString());
            } else {
              // Child rows look up their own field name in the reply and get an empty string when
              // it is absent.
              String fieldname = item.getFieldName();
              value = (!(paramsMap.containsKey(fieldname)) ? "" : paramsMap.get(fieldname).asString());
            }
            item.setValue(value);
            // The object reference and check state are reset, so nothing set for a previous day
            // remains on the shared items.
            item.setObjRef(null);
            item.setCheckState(StateBoxState.Unknown.ordinal());
          }

          // The reply's Fixed flag decides whether the dialog opens with its grid editable.
          createTimeSettingsDialog(result.asBoolean("Fixed"), monthZeroOffset, day, paramsMetadata).show();
        }
      });
  }

  /**
   * Rebuilds every row from the reply: one record per Month entry, in reply order, with index 0, 1
   * and so on, which also serves as its loader id.
   */
  private void prepareData(StimateIntermediateResponseParameter sirp) {
    records.clear();
    int index = 0;
    for (StimateIntermediateResponseParameter month : sirp.asParam("Month").asList()) {
      Record r = new Record();
      r.setIndex(index++);
      r.setData(new RecordValue[tableMetadata.getFields().length]);
      // Both arrays have one slot per table field (33); slot 0 takes the month name, so Number 1
      // gives MONTH_NAMES[0].
      r.setProperties(new RecordValueProperties[tableMetadata.getFields().length]);
      // Month
      r.getData()[0] = new RecordValue(null, MONTH_NAMES[Integer.parseInt(month.asString("Number"))-1]);
      // Days
      int i = 1;
      // Day entries fill slots 1, 2 and onward in reply order, so a month may bring at most 32 of
      // them; slots it does not reach stay null.
      for (StimateIntermediateResponseParameter day : month.asParam("Day").asList()) {
        r.getData()[i] = new RecordValue(null, day.asString("Text"));
        // The reply's color goes through ColorDelphiUtils.getHexColor before the cell decorator
        // reads it as the text color.
        r.getProperties()[i] = new RecordValueProperties(0, ColorDelphiUtils.getHexColor(day.asString("Color")), day.asString("Style"), null);
        i++;
      }
      records.add(r);
    }
    // The loader gets the new row count before the grid refresh, so paging covers the whole new
    // list.
    stimateLoader.init(records.size());
    // Keeps the previously active row by index across reloads, e.g. a row at index 4 stays
    // selected after editing. An empty reply clears the selection, and fewer rows than that index
    // select the last row.
    int nextSelect = (recordSetContext.getActiveRecord() != null) ? recordSetContext.getActiveRecord().getIndex() : 0;
    if (nextSelect >= records.size())
      nextSelect = records.size() - 1;
    Record nextRecord = nextSelect >= 0 ? records.get(nextSelect) : null;
    recordSetContext.setActiveRecord(nextRecord);
    recordSetContext.setSelectedRecords(nextRecord != null ? Collections.singletonList(nextRecord) : Collections.<Record>emptyList());
    gridView.refresh();
  }

  /**
   * Each change path ends here: the request carries the current mode, year, type and mask from
   * timesheetContext, and only a successful reply replaces the rows.
   */
  private void reloadDetail() {
    RpcRequest request = new RpcRequest(module, "GetNormValues")
        .addParameter("Mode", timesheetContext.getMasterActiveId())
        .addParameter("Year", timesheetContext.getYear())
        .addParameter("Type", timesheetContext.getType())
        .addParameter("Mask", timesheetContext.getMask());

    StimateCommonRpc.Async.sendCommandReturnStimateIntermediateResponseParameter(request, null,
        new BaseAsyncCallback<StimateIntermediateResponseParameter>() {
        @Override
        protected void success(StimateIntermediateResponseParameter result) {
          prepareData(result);
        }
      });
  }

  /**
   * Sends the fixed flag plus the text of each property that is not read-only, keyed by its field
   * name, such as wholeFrom and wholeTill.
   */
  private void saveTimeSettings(boolean fixed, int month, int day, List<StimateFieldProperty> properties) {
    RpcRequest req = new RpcRequest(module, "SetDayRange")
        .addParameter("Mode", timesheetContext.getMasterActiveId())
        .addParameter("Year", timesheetContext.getYear())
        .addParameter("Month", month)
        .addParameter("Day", day)
        // 1 or 0: a Boolean in the request's map has no GWT-RPC type signature, so the set never went
        .addParameter("Fixed", fixed ? 1 : 0);

    for (StimateFieldProperty prop : properties) {
      // An editable property must hold a value, since its text is read without a null check.
      if (!prop.isReadOnly())
        req.addParameter(prop.getMetadata().getFieldName(), prop.getValue().getText());
    }

    // onAny reloads the grid whatever result or error it receives.
    TableRpc.Async.sendCommand(req, new BaseAsyncCallback<Void>() {
      @Override
      protected void onAny(Void result, Throwable caught) {
        reloadDetail();
      }
    });
  }

  private void showTimeSettingsDialog(CellDoubleClickEvent e) {
    if (!timesheetContext.getType().equals("1"))    //проверим, что это дни
      return;

    StimateGrid grid = gridView.getGrid();
    // The row comes from the grid's current cell selection, and the column from the event's cell
    // index.
    CellSelection<Record> cs = grid.getSelectionModel().getCellSelection();
    ValueProvider<? super Record, Object> valueProvider = grid.getColumnModel().getValueProvider(e.getCellIndex());
    Object o = valueProvider.getValue(cs.getModel());

    // Cells whose value is not a RecordValue open nothing.
    if (!(o instanceof RecordValue))
      return;
    String value = ((RecordValue) o).getText();

    // The column path gives the day: path 14 gives day 14, while the Month and Day32 paths are not
    // numbers and give -1, as do cells marked x through the next check.
    int day = Util.parseInt(valueProvider.getPath(), -1);
    if ("x".equals(value) || day == -1)
      return;

    // The row index is the zero-based month that loadProperties and the dialog expect.
    loadProperties(cs.getModel().getIndex(), day);
  }

  /**
   * Joins the view handler with the selection and record-change handlers, so one anonymous object
   * can implement all three and be passed to addHandlers.
   */
  private interface ViewHandler extends RecordSetView2.RecordSetViewHandler,
      SelectionChangedEvent.SelectionChangedHandler<Record>,
      StoreRecordChangeEvent.StoreRecordChangeHandler<Record> {
  }
}
