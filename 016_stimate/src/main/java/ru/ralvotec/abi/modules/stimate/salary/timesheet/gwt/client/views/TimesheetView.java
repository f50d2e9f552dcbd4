/*
 * Builds the timesheet screen: a department tree in the west, a month picker and report toolbar in
 * the north, a collapsible person search in the east, and a master grid of renderings with payroll
 * detail panels in the center. Every setting (month, year, report type, type, mask, selected and
 * active rendering ids) lives in the TimesheetContext that the request builder reads, so each
 * handler first updates the context and then calls reloadMaster, or calls loadMetadata when the
 * column set changes. The master grid and its control are created inside the first metadata
 * callback, so recordSetControl is null until then; every path that needs it either tests for null
 * or parks its work in recordSetControlReadyCallback. The rendering id kept in PersonContext
 * carries the current row across activations: activation jumps to it, selection writes it back,
 * and deactivation reports it to the server.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.views;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RadioButton;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.ToggleGroup;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CheckChangedEvent;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StringKeyProvider;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiComboBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueProperties;
import ru.ralvotec.abi.gateway.salary.model.RenderingStuff;
import ru.ralvotec.abi.gateway.salary.model.TimesheetMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.BorderLayoutDataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.MonthDatePicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.ClickableCellWithToolTip;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.StimateMultiPanelContainer;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.MarkGridSelectionSupport;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.PersonContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.util.PayrollColumnMetadataUtil;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.PayrollDetailGrid;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.SearchPersonPanel;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets.ScheduleToolTipLoaderConfig;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc.TimesheetContext;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc.TimesheetRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc.TimesheetRpc;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.common.shared.util.Lists;

/*
 * Табель
 */
public class TimesheetView extends CompositeLayout implements IsComponent.IsActivationAware {
    /**
     * Shared grid message bundle; supplies the texts shown while masking during saves and the
     * first load.
     */
    private static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;

    /**
     * Joins the days and hours texts into the Rabochie column; skipNulls drops a null part, so
     * "21" with a null hours text gives "21" instead of "21 / null".
     */
    private static final Joiner JOINER_SLASH = Joiner.on(" / ").skipNulls();

    /**
     * Report combo labels; changeReport compares the combo value with these exact strings and maps
     * daily to report type 2 and monthly to type 1.
     */
    private static final String REPORT_DAILY = "Ежедневный учет";
    private static final String REPORT_MONTHLY = "Ежемесячный учет";

    /**
     * Radio labels for the type toggle; changeType picks type codes "1", "2" and "4" by comparing
     * the radio objects, not these texts.
     */
    private static final String TYPE_DAYS = "Дни";
    private static final String TYPE_HOURS = "Часы";
    private static final String TYPE_PRODUCTION = "УЕТ";

    /**
     * Mask combo labels, matched in changeMask to mask codes "7", "1", "2" and "4"; any other
     * value is stored as "-1".
     */
    private static final String MASK_SUMM = "Суммарные";
    private static final String MASK_DAY = "Дневные";
    private static final String MASK_EVENING = "Вечерние";
    private static final String MASK_NIGHT = "Ночные";

    private final AbiBorderLayoutContainer container = new AbiBorderLayoutContainer(true);
    /**
     * Created once, in the first metadata callback; it holds the master grid and the payroll
     * detail panels.
     */
    private StimateMultiPanelContainer multiPanelContainer;
    private final MonthDatePicker monthDatePicker = new MonthDatePicker();
    private ObjectGroupsPanel groupsPanel;
    /**
     * These three stay null until createGridView runs inside the first metadata callback, which is
     * why reloadMaster, load and selectRendering test recordSetControl for null.
     */
    private RecordSetContext<TimesheetMetadata> recordSetContext;
    private RecordSetControl recordSetControl;
    private TimesheetRequestBuilder timesheetRequestBuilder;

    private GridRecordSetView2 gridView;
    private ToolBar paramToolBar;
    private ComboBox<String> maskComboBox;
    private ComboBox<String> report;
    private ToggleGroup type;
    private RadioButton daysRadio;
    private RadioButton hoursRadio;
    private RadioButton productionRadio;
    private SearchPersonPanel searchPersonPanel;

    private final GroupsContext treeContext;
    private final TimesheetContext timesheetContext;
    /**
     * Debounces department check changes: each check-change event calls delay(50), which restarts
     * the timer, so ticking several departments in quick succession runs a single load.
     */
    private final DelayedTask treeSelectTask = new DelayedTask() {
        @Override
        public void onExecute() {
            // An empty check set is stored as null rather than as an empty array.
            Collection<String> coll = Collections2.transform(groupsPanel.getCheckedItems(), (t) -> t.getId());
            treeContext.setSelectedIds(coll.isEmpty() ? null : coll.toArray(new String[0]));
            // A new department set makes earlier rendering selections stale, so the next
            // reloadMaster sends the reset request before the refresh.
            timesheetContext.setNeedCallResetSelection(true);
            load();
        }
    };

    /**
     * Selection waiting for the grid to exist; createGridView runs it right after the control gets
     * its view.
     */
    private Runnable recordSetControlReadyCallback;
    /**
     * Makes sure the department tree root is requested only once, whether onActivated or
     * loadAndSelectRendering gets there first.
     */
    private boolean groupsPanelLoaded;

    public TimesheetView(String siteItemId, Section section) {
        // The groups context is keyed by the section id; both the tree-selection task and the
        // department panel read and write it.
        this.treeContext = new GroupsContext(section.getId(), String.valueOf(2790));
        this.timesheetContext = new TimesheetContext(treeContext);
        // Defaults must agree with the initial widgets: the monthly report (so the type radios
        // start hidden), days as the type, and the summed mask, which is also the mask combo's
        // preselected value.
        timesheetContext.setReportType(1);
        timesheetContext.setNeedCallResetSelection(true);
        // Month and year are copied from the picker before any request is built, so the first
        // metadata and payroll detail requests use the picker's current month.
        timesheetContext.setMonth(monthDatePicker.getMonth());
        timesheetContext.setYear(monthDatePicker.getYear());
        timesheetContext.setType("1"); // дни
        timesheetContext.setMask("7"); // суммарные
        // Order matters: createParamPanel, called from initNorthWidget, creates paramToolBar
        // before it is placed, and loadMetadata goes last because its callback fills the center of
        // the container set up here.
        initNorthWidget();
        initGroupsPanel();
        createSearchPersonPanel();
        initWidget(container);
        loadMetadata();
    }

    @Override
    public void onActivated(SiteHost siteHost) {
        // When PersonContext holds a rendering, that rendering's period and department are fetched
        // for the current month and the view jumps to it; otherwise the department tree is loaded
        // once, with nothing preselected.
        String renderingId = PersonContext.get().getRenderingId();
        if (!Strings.isNullOrEmpty(renderingId)) {
            SalaryRpc.Async.getRenderingStuff(renderingId, timesheetContext.getMonth(), timesheetContext.getYear(),
                    new ClientAsyncCallback<RenderingStuff>() {
                        @Override
                        protected void success(RenderingStuff result) {
                            loadAndSelectRendering(renderingId, result);
                        }
                    });
        } else if (!groupsPanelLoaded) {
            groupsPanelLoaded = true;
            // Loads the department tree with no preselection.
            groupsPanel.loadObjectGroups(null, null);
        }
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {
        // Reports the current rendering to the server for the tables module and this section; the
        // outcome is ignored.
        String renderingId = PersonContext.get().getRenderingId();
        if (!Strings.isNullOrEmpty(renderingId)) {
            SalaryRpc.Async.setCurrentRendering("tables", timesheetContext.getSectionId(), renderingId,
                    BaseAsyncCallback.noOp());
        }
    }

    /**
     * Moves the view to a given rendering: it shifts the month picker when the rendering's dates
     * change the context period, makes sure the rendering's department is checked, and then
     * selects the rendering.
     */
    private void loadAndSelectRendering(String renderingId, RenderingStuff result) {
        // updateDates returns true when the context month or year changed; the picker is then set
        // to the new values, and a selection reset is flagged because renderings from the old
        // period no longer apply.
        if (timesheetContext.updateDates(result.getStartDate(), result.getEndDate())) {
            monthDatePicker.setYearMonth(timesheetContext.getYear(), timesheetContext.getMonth(), true);
            timesheetContext.setNeedCallResetSelection(true);
        }
        String departmentId = result.getDepartmentId();
        // With the tree already loaded, a department that is already checked lets the rendering be
        // selected at once; otherwise the department is added to the current checks, so the
        // existing checks stay.
        if (groupsPanelLoaded) {
            List<String> checkedIds = groupsPanel.getCheckedItems().stream().map(RecordValue::getId)
                    .collect(Collectors.toList());
            if (checkedIds.contains(departmentId)) {
                selectRendering(renderingId);
            } else {
                checkedIds.add(departmentId);
                recheckGroupsAndSelectRendering(renderingId, checkedIds);
            }
        } else {
            groupsPanelLoaded = true;
            // On a first visit the tree root is loaded with the department id, and the checks are
            // applied only in the callback, once the tree items exist.
            groupsPanel.reloadRootObjectGroups(null, departmentId, new ClientAsyncCallback<TreeItem[]>() {
                @Override
                protected void success(TreeItem[] result) {
                    recheckGroupsAndSelectRendering(renderingId, Arrays.asList(departmentId));
                }
            });
        }
    }

    /**
     * Does not reload by itself: it checks the departments and stores the rendering as both the
     * selected and the active id, which the next reloadMaster passes to executeAndRefresh so the
     * grid reselects it.
     */
    private void recheckGroupsAndSelectRendering(String renderingId, List<String> checkedIds) {
        groupsPanel.setCheckedSelection(checkedIds);
        timesheetContext.setSelectedIds(new String[] { renderingId });
        timesheetContext.setActiveId(renderingId);
    }

    /**
     * Empty ids are ignored. Before the grid exists the selection is parked in
     * recordSetControlReadyCallback, and a later call replaces an earlier parked one.
     */
    private void selectRendering(final String renderingId) {
        if (!Strings.isNullOrEmpty(renderingId)) {
            if (recordSetControl != null) {
                doSelectRendering(renderingId);
            } else {
                recordSetControlReadyCallback = new Runnable() {
                    @Override
                    public void run() {
                        // If the parked selection cannot be applied, the grid selection is cleared
                        // instead.
                        if (!doSelectRendering(renderingId)) {
                            recordSetControl.selectById(null);
                        }
                    }
                };
            }
        }
    }

    /**
     * Reloads only when the rendering differs from the selected row's RenderingID, so repeating
     * the current selection sends no request; it returns true for any non-empty id, even without a
     * reload, and false for an empty one.
     */
    private boolean doSelectRendering(String renderingId) {
        Record selectedItem = recordSetControl.getSelectedItem();
        if (!Strings.isNullOrEmpty(renderingId)) {
            if (selectedItem == null || !Objects.equals(renderingId, selectedItem.getId("RenderingID"))) {
                timesheetContext.setSelectedIds(new String[] { renderingId });
                timesheetContext.setActiveId(renderingId);
                reloadMaster();
            }
            return true;
        }
        return false;
    }

    private void changeMask(ValueChangeEvent<?> e) {
        // The combo value is one of the MASK_ labels; for example, picking Вечерние stores mask
        // "2" and reloads the master rows with it.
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
        default: // пустота
            timesheetContext.setMask("-1");
        }
        reloadMaster();
    }

    private void changeReport(ValueChangeEvent<?> e) {
        // Daily shows the type radios and shows the mask combo only when the type is hours ("2");
        // monthly hides both. Either way the report type changes the columns, so the metadata is
        // reloaded, not just the rows.
        String type = (String) e.getValue();

        switch (type) {

        case REPORT_DAILY:
            setTypeVisible(true);
            maskComboBox.setVisible("2".equals(timesheetContext.getType()));
            timesheetContext.setReportType(2);
            break;
        case REPORT_MONTHLY:
            setTypeVisible(false);
            maskComboBox.setVisible(false);
            timesheetContext.setReportType(1);
            break;
        }
        // Forces a relayout because showing or hiding toolbar widgets changes the space they need.
        paramToolBar.forceLayout();
        onReportChange();
    }

    private void changeType(ValueChangeEvent<HasValue<Boolean>> e) {
        // The ToggleGroup event value is the radio that became selected, compared by identity with
        // the three fields.
        Object source = e.getValue();

        if (source == daysRadio) {
            timesheetContext.setType("1");
            maskComboBox.setVisible(false);
        } else if (source == hoursRadio) {
            timesheetContext.setType("2");
            maskComboBox.setVisible(true);
        } else if (source == productionRadio) {
            timesheetContext.setType("4");
            maskComboBox.setVisible(false);
        }
        paramToolBar.forceLayout();
        reloadMaster();
    }

    /**
     * Builds the display properties of one time cell: a Fixed value of "1" forces blue text in
     * place of TextColor, while the background color and style are copied unchanged.
     */
    private static RecordValueProperties createProperties(StimateIntermediateResponseParameter sirp) {
        RecordValueProperties rvp = new RecordValueProperties();
        rvp.setColor(Objects.equals("1", sirp.asString("Fixed")) ? "#0000FF" : sirp.asString("TextColor"));
        rvp.setBackColor(sirp.asString("BackColor"));
        rvp.setStyle(sirp.asString("Style"));
        return rvp;
    }

    /**
     * Master grid cells whose column allows hints get a tooltip made of the cell text followed by
     * the weekday name of that day.
     */
    private ColumnConfigsFactory createColumnFactory() {
        return new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetGridCell createRenderingCell(ColumnMetadata metadata) {
                return new RecordSetGridCell(metadata) {

                    @Override
                    protected ClickableCellWithToolTip.CellToolTipLoaderConfig createToolTipLoaderConfig(
                            Cell.Context context, Element parent, RecordValue value) {
                        return new ScheduleToolTipLoaderConfig(this, context, parent, value);
                    }

                    @Override
                    protected boolean hasTooltip() {
                        return metadata.isOnHint();
                    }

                    @Override
                    protected void loadTooltip(ClickableCellWithToolTip.CellToolTipLoaderConfig loadConfig,
                            AsyncCallback<String> callback) {
                        // The column id is the day of the month; the context month is 1-based and
                        // DateWrapper's is 0-based, hence the minus one. For example, column "8"
                        // in month "3" builds DateWrapper(year, 2, 8); text "8" then shows as "8 "
                        // plus that weekday name, and empty text shows the name alone.
                        RecordValue configValue = ((ScheduleToolTipLoaderConfig) loadConfig).getValue();
                        if (configValue != null) {
                            String dayName = DateTimeFormat.getFormat("EEEE")
                                    .format(new DateWrapper(Integer.parseInt(timesheetContext.getYear()),
                                            Integer.parseInt(timesheetContext.getMonth()) - 1,
                                            Integer.parseInt(metadata.getId())).asDate());
                            callback.onSuccess((Strings.isNullOrEmpty(configValue.getText()) ? ""
                                    : configValue.getText() + " ") + dayName);
                        }
                    }
                };
            }
        };
    }

    /**
     * Builds the master grid and its control for the root hierarchy item. It is called from the
     * view creator during the first metadata callback, so it also completes any selection parked
     * before the grid existed.
     */
    private void createGridView(TimesheetMetadata tableMetadata, BaseTableMetadataHierarchyItem root) {
        recordSetContext = new RecordSetContext<>(tableMetadata);
        recordSetContext.setAddIdToSaveRequest(true);
        // Edits are saved as soon as they are made, through the saveRecord override below.
        recordSetContext.setAutoSave(true);
        recordSetContext.setUsePrefixOnGetRecord(false);
        // Cells are read-only in the daily report when the type is days ("1"); every other
        // combination allows editing.
        recordSetContext.setEditCellChecker((r, m) -> !(timesheetContext.isDailyReport() && "1".equals(timesheetContext.getType())));
        recordSetContext.setCellDecorator(new RecordCellDecorator() {
            @Override
            public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata) {
                StringBuilder result = new StringBuilder();
                RecordValueProperties properties = record.getProperty(metadata.getFieldName());
                if (properties != null) {
                    String color = properties.getColor();
                    if (!Strings.isNullOrEmpty(color)) {
                        result.append(StyleUtils.injectColorStyle(ColorDelphiUtils.getHexColor(color)) + " ");
                    }
                    String backColor = properties.getBackColor();
                    if (!Strings.isNullOrEmpty(backColor)) {
                        result.append(
                                StyleUtils.injectBackgroundColorStyle(ColorDelphiUtils.getHexColor(backColor)) + " ");
                    }
                    result.append(GridUtils.getTextStyle(properties.getStyle()) + " ");
                }
                return result.toString();
            }
        });
        // The request builder reads both contexts, so later changes to timesheetContext shape
        // every request that follows.
        timesheetRequestBuilder = new TimesheetRequestBuilder(timesheetContext, recordSetContext);

        recordSetControl = new RecordSetControl(timesheetRequestBuilder, recordSetContext,
                t -> t != null ? t.getId("RenderingID") : null) {

            @Override
            public void saveRecord() {
                // Only the first entry of the change map is sent. Its change tag is the column id,
                // used to look up the column metadata that the change request needs, and the
                // cell's new text is sent as the value.
                Record mr = recordSetContext.getModifiedRecord();
                Store.PropertyChange<Record, RecordValue> change = recordSetContext.getChanges().entrySet().iterator().next()
                        .getValue();
                ColumnMetadata cm = ColumnMetadataUtils.getColumnMetadataById(
                        recordSetContext.getTableMetadata().getGrid().getColumns(),
                        (String) change.getChangeTag());
                // The records are refreshed whether the value is taken or refused, so a refused
                // value is no longer pending (it would be sent again with the next edit) and its
                // cell shows the server's value again.
                getView().mask(MESSAGES.applyChanges());
                TableRpc.Async.sendCommand(
                        timesheetRequestBuilder.createChangeRendTimeRequest(mr, cm, change.getValue().getText()),
                        new BaseAsyncCallback<Void>(getView().asWidget()) {
                            @Override
                            protected void onAny(Void result, Throwable caught) {
                                // onAny runs on both success and failure, refreshing just the
                                // edited record and the record count.
                                executeAndRefresh(
                                        MESSAGES.applyChanges(),
                                        new String[] { getRecordId(mr) },
                                        timesheetRequestBuilder.createGetRecordCountRequest());
                            }
                        });
            }
        };

        // Reshapes each loaded record set before display: time entries from every record's
        // additional parameters become extra columns appended after the record's own data, each
        // with matching display properties.
        recordSetControl.setTuner(rsw -> {
            RecordSet rs = rsw.getRecordSet();
            if (!Lists.isNullOrEmpty(rs.getRecords())) {
                // The attributes are extended only once per set, from the first record that
                // carries Time entries, so every record is expected to have the same entries in
                // the same order.
                List<String> attrList = new ArrayList<>(Arrays.asList(rs.getAttributes()));
                boolean attrEdit = false;
                for (Record r : rs.getRecords()) {
                    List<RecordValue> rvLsit = new ArrayList<>(Arrays.asList(r.getData()));
                    // Starts as nulls, one per existing value, so each appended property sits at
                    // the same index as its value.
                    List<RecordValueProperties> props = new ArrayList<>(
                            Arrays.asList(new RecordValueProperties[r.getData().length]));

                    if (r.getAdditionalParameters() != null && r.getAdditionalParameters().isMap()) {
                        Map<String, StimateIntermediateResponseParameter> apm = r.getAdditionalParameters().asMap();
                        if (apm.containsKey("Time")) {
                            Map<String, StimateIntermediateResponseParameter> map = apm.get("Time").asMap();
                            if (map.containsKey("item")) {
                                // посуточный табель
                                StimateIntermediateResponseParameter item = map.get("item");
                                Collection<StimateIntermediateResponseParameter> asList = item.asList();
                                for (StimateIntermediateResponseParameter sirp : asList) {
                                    // Daily form: one entry per day, e.g. an entry with Day "5"
                                    // adds the value under attribute Day5.
                                    rvLsit.add(new RecordValue(null, sirp.asString("Text")));
                                    props.add(createProperties(sirp));
                                    if (!attrEdit) {
                                        attrList.add("Day" + sirp.asString("Day"));
                                    }
                                }
                                if (!attrEdit) {
                                    attrEdit = true;
                                    rs.setAttributes(attrList.toArray(new String[0]));
                                }
                            } else {
                                // помесячный режим
                                for (ColumnMetadata cm : recordSetContext.getTableMetadata().getGrid().getColumns()) {
                                    if (!Strings.isNullOrEmpty(cm.getTime())) {
                                        if (!attrEdit) {
                                            attrList.add(cm.getFieldName());
                                        }
                                        // Monthly form: entries are looked up by each grid
                                        // column's Time key, and the value is added under that
                                        // column's field name, in grid column order.
                                        StimateIntermediateResponseParameter sirp = map.get(cm.getTime());
                                        rvLsit.add(new RecordValue(null, sirp.asString("Text")));
                                        props.add(createProperties(sirp));
                                    }
                                }
                                if (!attrEdit) {
                                    attrEdit = true;
                                    rs.setAttributes(attrList.toArray(new String[0]));
                                }
                            }
                            // общие атрибуты сеттим
                            r.setData(rvLsit.toArray(new RecordValue[0]));
                            r.setProperties(props.toArray(new RecordValueProperties[0]));
                            r.setAttributes(rs.getAttributes());
                            // Combined working-time column: Dni "21" and Chasy "168" give "21 /
                            // 168".
                            r.set("Rabochie",
                                    new RecordValue(null,
                                            JOINER_SLASH.join(r.getText("Dni"), r.getText("Chasy"))));
                        }
                    }
                }
            }
        });

        // Keeps the context ids in step with the grid: a selected row becomes both the active id
        // and the only selected id, and no row clears both. The active record goes to the detail
        // loader so the detail panels follow the master, and PersonContext is updated.
        recordSetControl.addSelectionChangedHandler(e -> {
            Record ar = recordSetContext.getActiveRecord();
            if (ar != null) {
                String recordId = recordSetControl.getRecordId(ar);
                timesheetContext.setActiveId(recordId);
                timesheetContext.setSelectedIds(new String[] { recordId });
            } else {
                timesheetContext.setActiveId(null);
                timesheetContext.setSelectedIds(new String[0]);
            }
            root.getDetailsDelayedLoadTask().setMasterRecord(ar);
            savePersonContext();
        });
        // The selection-mode support and the default grid actions share the control; updateActions
        // narrows which actions are enabled.
        markSelectionSupport = new MarkGridSelectionSupport(recordSetControl, timesheetContext, timesheetRequestBuilder);
        defaultActionsSupport = new RecordSetGridViewActionsSupport(recordSetControl);
        defaultActionsSupport.setActionsUpdater(this::updateActions);
        gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext,
                createColumnFactory());
        gridView.setBorders(false);
        gridView.setIconsColumnVisible(false);
        gridView.asWidget().ensureDebugId("timesheetMasterGrid");
        recordSetControl.setView(gridView);
        // Runs only after the control has its view, so the reload started by a parked selection
        // has a grid to fill.
        if (recordSetControlReadyCallback != null) {
            recordSetControlReadyCallback.run();
        }
        // The selection-mode button is added after the toolbar's other widgets.
        paramToolBar.add(markSelectionSupport.getSelectionModeButton());
    }

    /**
     * Stores the active row's rendering and person ids in PersonContext, or clears both;
     * onActivated and onDeactivated read the rendering id back.
     */
    private void savePersonContext() {
        Record activeRecord = recordSetContext.getActiveRecord();
        if (activeRecord != null) {
            PersonContext.get().setRenderingId(activeRecord.getId("RenderingID"));
            PersonContext.get().setPersonId(activeRecord.getId("PersonID"));
        } else {
            PersonContext.get().setRenderingId(null);
            PersonContext.get().setPersonId(null);
        }
    }

    private void createParamPanel() {
        type = new ToggleGroup();
        // All three radios share the group name "mode", and setValue on the toggle group makes
        // days the starting choice, matching type "1" in the context.
        type.add(daysRadio = createRadioButton("mode", TYPE_DAYS, false));
        type.add(hoursRadio = createRadioButton("mode", TYPE_HOURS, false));
        type.add(productionRadio = createRadioButton("mode", TYPE_PRODUCTION, true));
        type.setValue(daysRadio);
        type.addValueChangeHandler(this::changeType);
        setTypeVisible(false); // т.к. по умолчанию "Ежемесячный учет"
        ListStore<String> maskStore = new ListStore<>(new StringKeyProvider());
        maskStore.add(MASK_SUMM);
        maskStore.add(MASK_DAY);
        maskStore.add(MASK_EVENING);
        maskStore.add(MASK_NIGHT);
        AbiComboBoxCell<String> maskCell = new AbiComboBoxCell<>(maskStore, new StringLabelProvider<>());
        maskComboBox = new ComboBox<>(maskCell);
        maskComboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        // false suppresses the value-change event, so setting the initial label neither calls
        // changeMask nor reloads.
        maskComboBox.setValue(MASK_SUMM,false);
        maskComboBox.setVisible(false);
        // Not blank and not editable, so the value is always one of the four labels picked from
        // the list.
        maskComboBox.setAllowBlank(false);
        maskComboBox.setEditable(false);
        maskComboBox.setTypeAhead(false);
        maskComboBox.addValueChangeHandler((ValueChangeEvent<String> e) -> changeMask(e));
        // finishEditing commits the picked item at once, so the value-change handler runs without
        // waiting for the field to lose focus.
        maskComboBox.addSelectionHandler((SelectionEvent<String> e) -> {
            maskComboBox.finishEditing();
        });
        ListStore<String> reportTypeStore = new ListStore<String>(new StringKeyProvider<String>());
        reportTypeStore.add(REPORT_MONTHLY);
        reportTypeStore.add(REPORT_DAILY);
        AbiComboBoxCell<String> reportTypeCell = new AbiComboBoxCell<>(reportTypeStore, new StringLabelProvider<>());
        report = new ComboBox<String>(reportTypeCell);
        report.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        // Monthly matches report type 1 set in the constructor; here too no event is fired.
        report.setValue(REPORT_MONTHLY,false);
        report.setEnabled(true);
        report.setAllowBlank(false);
        report.setEditable(false);
        report.setTypeAhead(false);
        report.addValueChangeHandler((ValueChangeEvent<String> e) -> changeReport(e));
        report.addSelectionHandler((SelectionEvent<String> e) -> {
            report.finishEditing();
        });
        // Toolbar order is the report combo, the three type radios, the mask combo, and then two
        // dialog actions.
        paramToolBar = UI.toolbar()
                .widget(report)
                .widget(daysRadio)
                .widget(hoursRadio)
                .widget(productionRadio)
                .widget(maskComboBox)
                .actions(UI.actions()
                        .action("workingTimeKinds", "Виды учета рабочего времени", this::showWorkingTimeKindsDialog)
                        .icon(StimateIconsHelper.getImageResource(16, 16, 0xa7))
                        .action("workScheduleAbsence", "Отклонения от рабочего графика", this::showWorkScheduleAbsence)
                        .icon(StimateIconsHelper.getImageResource(16, 16, 0x5)))
                .build();
        paramToolBar.setBorders(false);
    }

    private void showWorkingTimeKindsDialog() {
        // Opens a reference-book selection dialog for the tables module; the dialog's result is
        // not read.
        RefBookSelectDialog dialog = new RefBookSelectDialog("tables", String.valueOf(2721), "0", false, false, null);
        dialog.show();
    }

    private void showWorkScheduleAbsence() {
        RefBookSelectDialog dialog = new RefBookSelectDialog("tables", String.valueOf(2720), "0", false, false, null);
        dialog.show();
    }

    /**
     * Browsers treat radios that share a name as one exclusive group.
     */
    private RadioButton createRadioButton(String name, String label, boolean value) {
        RadioButton rb = new RadioButton(name, label);
        rb.getElement().getStyle().setProperty("fontSize", "10pt");
        rb.setValue(value);
        return rb;
    }

    private void createSearchPersonPanel() {
        // When a person is picked, the staff service is asked for that person's rendering history;
        // the returned map supplies the period (ObjFD, ObjLD), the department and the rendering
        // id, which go to loadAndSelectRendering. An empty result is ignored.
        searchPersonPanel = new SearchPersonPanel(id -> {
            RpcRequest request = new RpcRequest("staff", "GetRendHistoryParams")
                    .addParameter("ObjType", 2035)
                    .addParameter("ObjRef", id);
            StimateCommonRpc.Async.sendCommandsReturnHashMap(
                    new RpcRequest[] { request }, null,
                    new BaseAsyncCallback<HashMap<String, String>>() {
                        @Override
                        protected void onAny(HashMap<String, String> result, Throwable caught) {
                            if (!Lists.isNullOrEmpty(result)) {
                                RenderingStuff stuff = new RenderingStuff();
                                stuff.setStartDate(result.get("ObjFD"));
                                stuff.setEndDate(result.get("ObjLD"));
                                stuff.setDepartmentId(result.get("DepartmentID"));
                                loadAndSelectRendering(result.get("RenderingID"), stuff);
                            }
                        }
                    });
        }, "salary") {

            @Override
            protected RpcRequest createSearchPersonRequest() {
                // Restricts the search to this section and, when isOnlyWorking is true, to the
                // context period's first and last dates.
                RpcRequest req = super.createSearchPersonRequest()
                        .addParameter("SectionID", treeContext.getSectionId())
                        .addParameter("ObjType", 2010);
                if (isOnlyWorking()) {
                    req.addParameter("FirstDate", timesheetContext.getObjFirstDateAsIsoString())
                            .addParameter("LastDate", timesheetContext.getObjLastDateAsIsoString());
                }
                return req;
            }
        };
        searchPersonPanel.setCollapsible(true);
        // Docked in the east and starts collapsed.
        container.setEastWidget(searchPersonPanel, new BorderLayoutDataBuilder().east().collapsed(true).build());
    }

    private void initGroupsPanel() {
        groupsPanel = new ObjectGroupsPanel(treeContext, new BaseObjectGroupsPanelRpc("departments", treeContext) {
            @Override
            protected RpcRequest createGetGroupTreeRequest(String groupId) {
                // The tree request gets an extra recursion parameter with a null value.
                return super.createGetGroupTreeRequest(groupId).addParameter("recursion", null);
            }
        }, true);
        groupsPanel.setEditable(false);
        groupsPanel.setHeadingText("Отделы");
        groupsPanel.setBorders(false);
        // Each check change only restarts the debounce timer; treeSelectTask does the loading.
        groupsPanel.addCheckChangedHandler((CheckChangedEvent<TreeItem> event) -> treeSelectTask.delay(50));
        container.setWestWidget(groupsPanel, new BorderLayoutDataBuilder().west().build());
    }

    private void initNorthWidget() {
        createParamPanel();
        // A month change flags a selection reset and goes through onDateChange, which resizes the
        // day columns for the daily report before reloading.
        monthDatePicker.addDatesValueChangeEventHandler((ev) -> {
            timesheetContext.setMonth(ev.getMonth());
            timesheetContext.setYear(ev.getYear());
            timesheetContext.setNeedCallResetSelection(true);
            onDateChange();
        });
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        // Width 1 fills the container's width and height -1 keeps each widget's own height; the
        // north region is 57 pixels tall.
        vlc.add(monthDatePicker, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        vlc.add(paramToolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.setNorthWidget(vlc, new BorderLayoutContainer.BorderLayoutData(57));
    }

    private void load() {
        // The first load builds everything through loadMetadata; after that only the rows are
        // reloaded.
        if (recordSetControl == null) {
            // The mask is removed in the metadata callback, on success or failure.
            Mask.mask(this, MESSAGES.loadingData());
            loadMetadata();
        } else {
            reloadMaster();
        }
    }

    /**
     * Fetches column metadata for the section and the current report type, then adds the base
     * columns. The first time it also fetches payroll detail metadata for the period and builds
     * the center container; later calls swap the new grid and fields into the existing metadata,
     * rebuild the grid and run onDateChange.
     */
    private void loadMetadata() {
        TimesheetRpc.Async.getMetadata(
                timesheetContext.getSectionId(),
                timesheetContext.getReportType(),
                new ClientAsyncCallback<TimesheetMetadata>() {
                    @Override
                    protected void failure(Throwable caught) {
                        super.failure(caught);
                        Mask.unmask(TimesheetView.this);
                    }

                    @Override
                    protected void success(TimesheetMetadata timesheetMetadata) {
                        TimesheetMetadata tm = PayrollColumnMetadataUtil.addBaseColumns(timesheetMetadata);
                        if (recordSetControl == null) {
                            SalaryRpc.Async.getPayrollDetailsMetadata(
                                    timesheetContext.getSectionId(),
                                    timesheetContext.getYear(),
                                    timesheetContext.getMonth(),
                                    new ClientAsyncCallback<SimpleTableMetadata[]>() {
                                        @Override
                                        protected void success(SimpleTableMetadata[] result) {
                                            tm.setDetails(result);
                                            Function<BaseTableMetadataHierarchyItem, IsWidget> viewCreator = hvp -> {
                                                // Identity check: the root item carries tm itself
                                                // and becomes the master grid; every other item is a
                                                // detail table bound to the master control.
                                                if (hvp.getBaseTableMetadata() == tm) {
                                                    createGridView(tm, hvp);
                                                    return gridView;
                                                }
                                                return new PayrollDetailGrid(
                                                        (SimpleTableMetadata) hvp.getBaseTableMetadata(),
                                                        timesheetContext,
                                                        RecordSetControl.asMasterHandler(recordSetControl));
                                            };
                                            multiPanelContainer = new StimateMultiPanelContainer(tm, viewCreator);
                                            container.setCenterWidget(multiPanelContainer);
                                            container.forceLayout();
                                            // When a rendering is pending in PersonContext, the
                                            // activation path selects and loads it, so no plain
                                            // reload is sent here.
                                            if (Strings.isNullOrEmpty(PersonContext.get().getRenderingId())) {
                                                reloadMaster();
                                            }
                                        }
                                    });
                        } else {
                            // The existing metadata object is updated in place, so the context and
                            // control built on it see the new columns.
                            recordSetContext.getTableMetadata().setGrid(tm.getGrid());
                            recordSetContext.getTableMetadata().setFields(tm.getFields());
                            recordSetControl.rebuild();
                            onDateChange();
                        }
                        // Unmasks after either branch; in the first branch this happens before the
                        // detail metadata answer arrives.
                        Mask.unmask(TimesheetView.this);
                    }
                });
    }

    /**
     * In the daily report, hides the day columns past the month's length; a reload follows in
     * every case.
     */
    private void onDateChange() {
        if (timesheetContext.isDailyReport() && recordSetControl != null) {
            // DateWrapper months are 0-based, so the 1-based context month names the next month,
            // and day 0 rolls back to the last day of the wanted one. For month "4" this gives 30,
            // so of the 31 day columns (grid indexes 8 to 38) only index 38 is hidden.
            int days = new DateWrapper(Integer.parseInt(timesheetContext.getYear()),
                    Integer.parseInt(timesheetContext.getMonth()), 0).getDate();
            ColumnMetadata[] columns = recordSetContext.getTableMetadata().getGrid().getColumns();
            for (int i = 0; i < 31; i++) {
                columns[i + 8].setHidden(i >= days); // колонки дней идут после 8 базовых
            }
            recordSetControl.rebuild();
        }
        reloadMaster();
    }

    private void onReportChange() {
        loadMetadata();
    }

    private void reloadMaster() {
        // Before the grid is built there is nothing to reload; the load that builds it reads the
        // current settings.
        if (recordSetControl == null) {
            return;
        }
        List<RpcRequest> rqs = new ArrayList<>(1);
        // When flagged, the reset request goes before the refresh and is sent only once, because
        // the flag is cleared here.
        if (timesheetContext.isNeedCallResetSelection()) {
            rqs.add(timesheetRequestBuilder.createResetRenderingsRequest());
            timesheetContext.setNeedCallResetSelection(false);
        }
        rqs.add(timesheetRequestBuilder.createRefreshRequest());
        // Passes the context's selected ids so the refreshed grid reselects them.
        recordSetControl.executeAndRefresh("Загрузка...", timesheetContext.getSelectedIds(),
                rqs.toArray(new RpcRequest[0]));
    }

    private void setTypeVisible(boolean visible) {
        daysRadio.setVisible(visible);
        hoursRadio.setVisible(visible);
        productionRadio.setVisible(visible);
    }

    private MarkGridSelectionSupport markSelectionSupport;
    private RecordSetGridViewActionsSupport defaultActionsSupport;

    /**
     * Group rows disable every action. Otherwise create and delete are always off, and save and
     * reject are enabled only when a row is selected and there are pending changes.
     */
    private void updateActions(ActionsList actions) {
        Record active = recordSetControl.getSelectedItem();
        boolean notNull = active != null;
        if (notNull && active.isGroup()) {
            actions.disable();
        }else {
            actions.enable();
            boolean modified = recordSetControl.hasModifiedOrNewRecord();
            actions.get("create").setEnabled(false);
            actions.get("delete").setEnabled(false);
            actions.get("save").setEnabled(modified && notNull);
            actions.get("rejectChanges").setEnabled(modified && notNull);
        }
    }
}
