/*
 * Builds the staff screen: a month picker on top, a department tree on the left, a collapsed
 * person search on the right, and a centre area that is only created once a department is first
 * chosen. The first department selection loads table metadata and builds a multi-panel container
 * whose master grid lists records for that department and month, with appointment and salary-fund
 * detail views beneath it. Later changes of month or department only refresh the master grid. A
 * rendering id held by PersonContext, or a person search result, is turned into a department, a
 * month and an appointment. Because the grid and detail views may not exist yet, these selections
 * are kept in pending fields and callbacks and run once the views are built.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.RenderingParams;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.BorderLayoutDataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.MonthDatePicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.StimateMultiPanelContainer;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.ParamHistoryDialog;
import ru.ralvotec.abi.modules.stimate.salary.common.gwt.client.PersonContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseSalaryContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.SearchPersonPanel;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.SettingsDialog;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Holds a shared BaseSalaryContext and GroupsContext that the picker, the department tree, the
 * request builder and the detail views all read and update. Most of the grid-related fields stay
 * null until onMetadataLoaded has run for the first selected department.
 */
public class StaffView extends CompositeLayout implements IsComponent.IsActivationAware {
    /** Модуль. */
    private static final String MODULE = "staff";

    /** Действие 'Вырезать'. */
    private static final String ACTION_CUT = "cut";
    private static final String ACTION_CUT_TEXT = "Перенести должности";
    /** Действие 'Вставить'. */
    private static final String ACTION_PASTE = "paste";
    private static final String ACTION_PASTE_TEXT = "Вставить должности";
    /** Действие 'Настройки'. */
    private static final String ACTION_SETTINGS = "settings";
    private static final String ACTION_SETTINGS_TEXT = "Настройки...";

    /** Тип объекта 'Фонд заработной платы'. */
    private static final String SALARY_FUND_OBJTYPE = String.valueOf(2010);

    /** Тип объекта 'Кадры'  для панели множественного содержимого. */
    private static final String SALARY_STAFF_OBJTYPE = "SALARY_STAFF_OBJTYPE";

    /** ОБласть видимости данных. */
    private final BaseSalaryContext context;
    /** Виджет выбора месяца. */
    private final MonthDatePicker monthDatePicker;

    /** Список групп объектов раздела. */
    private final ObjectGroupsPanel groupsPanel;

    /**
     * Border layout whose centre widget is filled by onMetadataLoaded; the constructor sets only
     * the north, west and east regions.
     */
    private AbiBorderLayoutContainer container;

    /** Панель множественного содержимого на одном (центральном) виджете. */
    private StimateMultiPanelContainer multiPanelContainer;

    /** Контекст RecordSetControl для главной таблицы 'Кадры'. */
    private RecordSetContext<SimpleTableMetadata> recordSetContext;

    /** Конструктор запросов для RecordSetControl. */
    private RpcRequestBuilder requestBuilder;

    /**
     * Stays null until createMasterView runs, and several methods test it to decide whether to act
     * now or defer.
     */
    private RecordSetControl recordSetControl;

    /** Вид RecordSetControl на гриде. */
    private GridRecordSetView2 gridView;
    
    /** Идентификаторы записей для перемещения. */
    private final HashSet<String> moveRecordIds = new HashSet<>(0);
    
    /** Ид. назначения на должность в открываемом офисе. */
    private String selectIdAfterReload;

    /** Задача после создания контрола RecordSetControl. */
    private Runnable recordSetControlReadyCallback;

    /** Контекст групп объектов (отделов). */
    private final GroupsContext groupContext;
    /** Признак что что список групп объектов загружен. */
    private boolean groupsPanelLoaded;

    /** Обработчик вызываемый при загрузке вида назначения на должность в офис. */
    private Consumer<AppointmentToOfficeView> appointmentToOfficeViewReadyCallback;

    public StaffView(String siteItemId, Section section) {
        super();
        // The group context is shared by reference with the salary context below, so setting the
        // active department on groupContext is seen by both.
        groupContext = new GroupsContext(section.getId(), String.valueOf(2790));
        context = new BaseSalaryContext(String.valueOf(2710), groupContext);

        // создание и подключение MonthDatePicker к контейнеру
        monthDatePicker = new MonthDatePicker();
        // A month change writes the new month and year into the shared context before reloading,
        // so the next refresh request carries the new period dates.
        monthDatePicker.addDatesValueChangeEventHandler(event -> {
            context.setMonth(event.getMonth());
            context.setYear(event.getYear());
            reloadMasterTable();
        });
        monthDatePicker.setBorders(false);
        // Seeds the context with the picker's initial month and year, because the change handler
        // only fires on later changes.
        context.setMonth(monthDatePicker.getMonth());
        context.setYear(monthDatePicker.getYear());

        // создание и подключение ObjectGroupsPanel к контейнеру
        groupsPanel = new ObjectGroupsPanel("departments", groupContext, false);
        groupsPanel.setEditable(false);
        groupsPanel.addSelectionChangedHandler(event -> {
            List<TreeItem> selection = event.getSelection();
            // Only a single selected department is acted on; empty or multiple selections leave
            // the active group unchanged.
            if (selection != null && selection.size() == 1) {
                String id = selection.get(0).getId();
                groupContext.setActiveId(id);
                onGroupChanged();
            }
        });
        groupsPanel.setHeadingText("Отделы");

        container = new AbiBorderLayoutContainer(true);
        container.setNorthWidget(monthDatePicker, new BorderLayoutContainer.BorderLayoutData(30));
        container.setWestWidget(groupsPanel, new BorderLayoutDataBuilder().west().build());
        // The search panel starts collapsed in the east region; the centre region stays empty
        // until a department is chosen.
        container.setEastWidget(createSearchPersonPanel(), new BorderLayoutDataBuilder().east().collapsed(true).build());
        initWidget(container);
    }

    @Override
    public void onActivated(SiteHost siteHost) {
        // A non-empty rendering id means the screen should open on a specific appointment, so its
        // department, period and appointment are fetched for the current month and year.
        String renderingId = PersonContext.get().getRenderingId();

        if (!Strings.isNullOrEmpty(renderingId)) {
            SalaryRpc.Async.getRenderingParams(renderingId, context.getMonth(), context.getYear(), new ClientAsyncCallback<RenderingParams>(this) {
                @Override
                protected void success(RenderingParams result) {
                    String departmentId = result.getDepartmentId();
                    String appointmentId = result.getAppointmentId();

                    // The period is applied first so that any reload started below already uses
                    // the returned dates.
                    updateMonthDatePickerParams(result.getStartDate(), result.getEndDate());

                    // When the department differs, selection must wait for the master table of the
                    // new department to load, so the appointment id is parked in
                    // selectIdAfterReload, which reloadMasterTable consumes.
                    if (!departmentId.equals(groupContext.getActiveId())) { // Отдел на сервере не совпадает с отделом, на который смотрит в данный момент пользователь.
                        selectIdAfterReload = appointmentId;

                        // The first activation loads the department tree itself, already
                        // positioned on the target department, and marks it loaded so later
                        // activations do not load it again.
                        if (!groupsPanelLoaded) {
                            groupsPanelLoaded = true;
                            reloadGroupsAndSelect(departmentId, appointmentId, renderingId);
                        } else {
                            expandStaffDetail();

                            // selectItem returning false means the department is not in the
                            // currently loaded tree, so the tree is reloaded positioned on it.
                            if (!groupsPanel.selectItem(departmentId)) {
                                reloadGroupsAndSelect(departmentId, appointmentId, renderingId);
                            }
                        }

                    } else {
                        // Same department as the one on screen: no reload is needed, so the
                        // appointment is selected in the current grid.
                        selectAppointmentByContext(appointmentId, renderingId);
                    }
                }
            });
        } else {
            // Without a rendering id the tree is loaded only once, on the first activation, and
            // nothing is preselected.
            if (!groupsPanelLoaded) {
                groupsPanelLoaded = true;
                groupsPanel.loadObjectGroups(null, null);
            }
        }
    }


    /**
     * Reloads the root of the department tree positioned on groupId, and selects the appointment
     * only after the tree call succeeds.
     */
    private void reloadGroupsAndSelect(String groupId, String appointmentId, String renderingId) {
        groupsPanel.reloadRootObjectGroups(null, groupId, new ClientAsyncCallback<TreeItem[]>() {
            @Override
            protected void success(TreeItem[] result) {
                selectAppointmentByContext(appointmentId, renderingId);
            }
        });
    }


    /**
     * If the master grid exists, the appointment is selected at once; otherwise the work is stored
     * in recordSetControlReadyCallback, which createMasterView runs at its end. A later call
     * before that point replaces the stored callback.
     */
    private void selectAppointmentByContext(String appointmentId, String renderingId) {
        if (recordSetControl != null) {

            doSelectAppointment(appointmentId, renderingId);

            expandStaffDetail();

        } else {
            recordSetControlReadyCallback = new Runnable() {
                @Override
                public void run() {
                    if (!doSelectAppointment(appointmentId, renderingId)) {
                        // With no appointment id nothing was selected, so selectById(null) is
                        // called to restore the selection of the previously active record.
                        recordSetControl.selectById(null); // очищаем для того, чтобы вернуть выделение на активную ранее запись
                    }
                    expandStaffDetail();
                }
            };
        }
    }

    /**
     * Deferred so it runs after the current event has finished; multiPanelContainer is read only
     * when the deferred task runs, not when it is scheduled.
     */
    private void expandStaffDetail() {
        Scheduler.get().scheduleDeferred(() -> BaseTableMetadataHierarchyItem.findByObjType(multiPanelContainer.getRoot(), SALARY_STAFF_OBJTYPE).getPanel().setExpanded(true));
    }

    /**
     * Returns false, and does nothing, when appointmentId is null or empty. If that appointment is
     * already the selected grid row, the appointment-to-office view is told to select the
     * rendering at once. Otherwise the row is selected and the view is told to select the
     * rendering after it reloads for the new row.
     */
    private boolean doSelectAppointment(String appointmentId, String renderingId) {
        Record selectedItem = recordSetControl.getSelectedItem();
        if (!Strings.isNullOrEmpty(appointmentId)) {
            if (selectedItem != null && Objects.equals(appointmentId, selectedItem.getRecordId())) {
                doOnAppointmentToOfficeView(view -> view.selectRecordByRenderingId(renderingId));
            } else {
                recordSetControl.selectById(appointmentId);
                doOnAppointmentToOfficeView(view -> view.setSelectRenderingIdAfterLoad(renderingId));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {

    }

    /**
     * Builds the cut, paste and settings actions that createMenu places in the context menu and
     * updateActions enables and disables.
     */
    private ActionsList createActions() {
        return UI.actions()
            .action(ACTION_CUT, () -> {
                    // Cut does not move anything; it adds the ids of the selected rows to
                    // moveRecordIds, where the set drops duplicates and keeps ids from earlier
                    // cuts. The grid is refreshed so the icon provider can mark those rows.
                    List<Record> selected = recordSetControl.getSelectedItems();
                    if ((selected != null) && !selected.isEmpty()) {
                        for (Record r : selected) {
                            moveRecordIds.add(r.getRecordId());
                        }
                        gridView.refresh();
                    }
                })
                .hint(ACTION_CUT_TEXT).hotkey("Ctrl+X").icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("14")))

                .action(ACTION_PASTE, () -> {
                    // Sends every marked id as one comma-separated parameter; for example ids 5
                    // and 9 become "5,9", in the set's iteration order. The target is the
                    // department that is active at paste time.
                    RpcRequest moveRequest = new RpcRequest(MODULE, "MoveObjects")
                            .addParameter("ID", String.join(",", moveRecordIds))
                            .addParameter("ObjType", context.getObjType())
                            .addParameter("GroupId", groupContext.getActiveId());

                    // The ids array is built before the set is cleared on the next line, so the
                    // refresh still receives the moved records.
                    recordSetControl.executeAndRefresh(
                            "Перемещение записей...",
                            moveRecordIds.toArray(new String[0]),
                            moveRequest,
                            requestBuilder.createRefreshRequest());

                    // Clearing the set removes the row markers and, through updateActions,
                    // disables paste until the next cut.
                    moveRecordIds.clear();
                })
                .hint(ACTION_PASTE_TEXT).hotkey("Ctrl+V").icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("76")))

                .action(ACTION_SETTINGS, () -> {
                   // Opens settings for the active department and the grid's active record.
                   new SettingsDialog(groupContext.getActiveId(), recordSetControl.getRecordId(recordSetContext.getActiveRecord()), true).show();
                })
                .hint(ACTION_SETTINGS_TEXT)
            .buildActionsList();
    }


    /**
     * Called by the multi-panel factory for the master item; builds the context, request builder,
     * control and grid, and stores them in fields that the rest of the class checks for null.
     */
    private void createMasterView(SimpleTableMetadata tableMetadata, BaseTableMetadataHierarchyItem root) {
        recordSetContext = new RecordSetContext<>(tableMetadata);
        recordSetContext.setAddIdToSaveRequest(true);
        recordSetContext.setAutoSave(true);
        recordSetContext.setUsePrefixOnGetRecord(false);

        // Each request from the control gets section, active department, object type and period
        // dates added at the moment it is built, so refreshes after a month or department change
        // use the new values without rebuilding the builder.
        requestBuilder = new RpcRequestBuilder(MODULE, "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request)
                    .addParameter("SectionId", groupContext.getSectionId())
                    .addParameter("GroupId", groupContext.getActiveId())
                    .addParameter("ObjType", 2710)
                    .addParameter("ObjFD", context.getObjFirstDateAsIsoString())
                    .addParameter("ObjLD", context.getObjLastDateAsIsoString());
            }
        };

        recordSetControl = new RecordSetControl(requestBuilder, recordSetContext) {
            @Override
            public boolean canDeleteRecords(List<Record> records) {
                for (Record r: records) {
                    if (!"1".equals(r.getId("CanDelete"))) {
                        return false;
                    }
                }
                return true;
            }
        };

        // Rows whose ids are in moveRecordIds get the extra icon "14", the same icon as the cut
        // action; other rows get null, meaning no extra icon.
        recordSetContext.setExternalIconProvider(r -> {
            List<String> icons = new ArrayList<>(0);
            if (moveRecordIds.contains(recordSetControl.getRecordId(r))) {
                icons.add("14");
            }
            return Lists.isNullOrEmpty(icons) ? null : icons.toArray(new String[0]);
        });
        recordSetContext.setActions(createActions());
        recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
        ColumnConfigsFactory columnConfigFactory = new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetField createField(ColumnMetadata columnMetadata) {
                RecordSetField sf = new RecordSetField(columnMetadata);
                // Only the RateCount column gets a history dialog, whose request is tied to the
                // record id of the cell being edited; needRefresh returns true.
                if ("RateCount".equals(columnMetadata.getFieldName())) {
                    sf.getCell().setCustomDialog(new ParamHistoryDialog(MODULE, request -> request.addParameter("ObjType", 2710)
                            .addParameter("ShortName", "Ставки")
                            .addParameter("ID", sf.getCell().getRecord().getRecordId()), columnMetadata) {
                        @Override
                        public boolean needRefresh() {
                            return true;
                        }
                    });
                }
                return sf;
            }
        };
        RecordSetGridViewActionsSupport actionsSupport = new RecordSetGridViewActionsSupport(recordSetControl);
        // The actions support calls updateActions so action states follow the grid's selection and
        // edit state.
        actionsSupport.setActionsUpdater(this::updateActions);
        gridView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigFactory);
        gridView.getGrid().ensureDebugId("staffMasterGrid");

        recordSetControl.setView(gridView);
        // Keeps the salary context's active and selected ids in step with the grid's active
        // record, with an empty array when nothing is active. It also passes the record to the
        // details task so the detail panels load for that master row.
        recordSetControl.addSelectionChangedHandler(e -> {
            Record ar = recordSetContext.getActiveRecord();
            if (ar != null) {
                context.setActiveId(recordSetControl.getRecordId(ar));
                context.setSelectedIds(new String[] {recordSetControl.getRecordId(ar)});
            } else {
                context.setActiveId(null);
                context.setSelectedIds(new String[] {});
            }
            root.getDetailsDelayedLoadTask().setMasterRecord(ar);
        });

        // Runs any selection or expansion queued before the grid existed. The field is not cleared
        // here.
        if (recordSetControlReadyCallback != null) {
            recordSetControlReadyCallback.run();
        }

    }

    /**
     * The context menu lists the same three actions, found in the list by their ids.
     */
    private Menu createMenu(ActionsList actions) {
        return UI.menu(actions)
            .action(ACTION_CUT)
            .action(ACTION_PASTE)
            .action(ACTION_SETTINGS)
            .build();
    }

    private SearchPersonPanel createSearchPersonPanel() {
        SearchPersonPanel searchPersonPanel = new SearchPersonPanel(new SearchPersonPanel.SearchPersonHandler() {
            @Override
            public void handleSearchPersonResult(String id) {
                // A found person id is turned into a period, appointment, rendering and department
                // through one command; the reply is a flat map of string values.
                RpcRequest request = new RpcRequest(MODULE, "GetRendHistoryParams")
                    .addParameter("ObjType", 2035)
                    .addParameter("ObjRef", id);

                StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[] {request}, null, new BaseAsyncCallback<HashMap<String, String>>() {
                    @Override
                    protected void onAny(HashMap<String, String> result, Throwable caught) {
                        // Only a result that is neither null nor empty is applied; otherwise the
                        // search does nothing.
                        if (!Lists.isNullOrEmpty(result)) {
                            String startDate = result.get("ObjFD");
                            String endDate = result.get("ObjLD");
                            String appointmentId = result.get("AppointmentID");
                            String renderingId = result.get("RenderingID");
                            String departmentId = result.get("DepartmentID");

                            updateContextParams(startDate, endDate, appointmentId, renderingId, departmentId);
                        }
                    }
                });
            }
        }, MODULE) {
            @Override
            protected RpcRequest createSearchPersonRequest() {
                // Adds the section and object type; with the only-working filter on, the search is
                // also limited to the current period dates of the context.
                RpcRequest req = super.createSearchPersonRequest()
                    .addParameter("SectionID", groupContext.getSectionId())
                    .addParameter("ObjType", 2010);

                if (isOnlyWorking()) {
                    req.addParameter("FirstDate", context.getObjFirstDateAsIsoString())
                        .addParameter("LastDate", context.getObjLastDateAsIsoString());
                }
                return req;
            }
        };
        searchPersonPanel.setCollapsible(true);
        return searchPersonPanel;
    }

    /**
     * Moves the whole screen to the found person: period, selected appointment and rendering, then
     * the department. The department is selected last so the reload that follows picks up the
     * parked appointment id.
     */
    private void updateContextParams(String startDate, String endDate, String appointmentId, String renderingId, String departmentId) {
        // multiPanelContainer is still null until the first department has been chosen; the staff
        // detail is then expanded once the master view has been built.
        if (multiPanelContainer != null) {
            BaseTableMetadataHierarchyItem.findByObjType(multiPanelContainer.getRoot(), SALARY_STAFF_OBJTYPE).getPanel().setExpanded(true);
        } else {
            recordSetControlReadyCallback = this::expandStaffDetail;
        }
        // Applies the search result's period to the context and the picker before any reload.
        updateMonthDatePickerParams(startDate, endDate);

        context.setSelectedIds(new String[] { appointmentId });
        context.setActiveId(appointmentId);
        selectIdAfterReload = appointmentId;

        doOnAppointmentToOfficeView(view -> view.setSelectRenderingIdAfterLoad(renderingId));

        groupsPanel.loadAndSelect(departmentId);
    }

    /**
     * The picker is moved only when context.updateDates reports that the dates changed.
     */
    private void updateMonthDatePickerParams(String startDate, String endDate) {
        if (context.updateDates(startDate, endDate)) {
            monthDatePicker.setYearMonth(context.getYear(), context.getMonth(), true);
        }
    }

    /**
     * If the staff detail item exists, the callback runs at once on its normal view. Otherwise it
     * is stored, and createAppointmentToOfficeView passes it the view once that view is built.
     * Only the last stored callback is kept.
     */
    private void doOnAppointmentToOfficeView(Consumer<AppointmentToOfficeView> callback) {
        if ((multiPanelContainer != null)
                && (BaseTableMetadataHierarchyItem.findByObjType(multiPanelContainer.getRoot(), SALARY_STAFF_OBJTYPE) != null)) {
            callback.accept((AppointmentToOfficeView) BaseTableMetadataHierarchyItem.findByObjType(multiPanelContainer.getRoot(), SALARY_STAFF_OBJTYPE).getViewNormal());
        } else {
            appointmentToOfficeViewReadyCallback = callback;
        }
    }

    /**
     * Requests the grid layout and the field list for the department together, and passes the
     * combined metadata to onMetadataLoaded.
     */
    private void loadMetadata(String groupId, final String objref) {
        RpcRequest gridMetadataRequest = new RpcRequest(MODULE, "GetTableLayout")
                .addParameter("SectionID", groupContext.getSectionId())
                .addParameter("ObjType", String.valueOf(2710))
                .addParameter("GroupID", groupId);

        RpcRequest fieldsRequest = new RpcRequest(MODULE, "HandleTable")
                .addParameter("SectionID", groupContext.getSectionId())
                .addParameter("ObjType", String.valueOf(2710))
                .addParameter("GroupID", groupId)
                .setCommand(new RpcCommand("GetFields"));
        
        StimateCommonRpc.Async.getSimpleTableMetadata(gridMetadataRequest, fieldsRequest, new ClientAsyncCallback<SimpleTableMetadata>() {
            @Override
            protected void success(SimpleTableMetadata tableMetadata) {
                // Makes only the first PersonRates column read-only, then stops looking.
                for (ColumnMetadata cm: tableMetadata.getGrid().getColumns()) {
                    if ("PersonRates".equals(cm.getFieldName())) {
                        cm.setEditable(false);
                        break;
                    }
                }
                // The two details declared here decide which panels the multi-panel container
                // creates: the staff appointment view and the salary fund view.
                tableMetadata.setDetails(new SimpleTableMetadata[] {
                    new SimpleTableMetadata("Назначения на должность", SALARY_STAFF_OBJTYPE),
                    new SimpleTableMetadata("Фонд заработной платы", SALARY_FUND_OBJTYPE)
                });

                onMetadataLoaded(tableMetadata);

                // The mask set in onGroupChanged is removed on success after the view has been
                // built, and also on failure.
                Mask.unmask(StaffView.this);
            }

            @Override
            public void onFailure(Throwable caught) {
                Mask.unmask(StaffView.this);
                super.onFailure(caught);
            }
        });
    }
    
    /**
     * The first department selection builds the whole centre area under a loading mask; after
     * that, switching departments only reloads the master grid through the request builder, which
     * reads the new active group.
     */
    private void onGroupChanged() {
        if (recordSetControl == null) {
            Mask.mask(this, RecordSetGridMessages.INSTANCE.loadingData());
            loadMetadata(groupContext.getActiveId(), null);
        } else {
            reloadMasterTable();
        }
    }

    private void onMetadataLoaded(SimpleTableMetadata tableMetadata) {
        // The factory decides each panel by its metadata. The master item is matched by object
        // identity with the loaded metadata, the salary fund detail by its object type, and any
        // other item gets an appointment-to-office view.
        multiPanelContainer = new StimateMultiPanelContainer(tableMetadata, hvp -> {
            if (hvp.getBaseTableMetadata() == tableMetadata) {
                createMasterView(tableMetadata, hvp);
                return gridView;
            } else if (Objects.equals(hvp.getBaseTableMetadata().getObjType(), SALARY_FUND_OBJTYPE)) {
                return new SalaryFundView(context.getSectionId(), String.valueOf(2710));
            } else {
                return createAppointmentToOfficeView();
            }
        });
        
        container.setCenterWidget(multiPanelContainer);
        container.forceLayout();

        // When the screen was opened for a rendering, the staff detail panel is expanded straight
        // after the container is placed.
        if (!Strings.isNullOrEmpty(PersonContext.get().getRenderingId())) {
            BaseTableMetadataHierarchyItem.findByObjType(multiPanelContainer.getRoot(), SALARY_STAFF_OBJTYPE).getPanel().setExpanded(true);
        }
    }

    /**
     * The view's callback moves the screen to the appointment it reports. Date.getMonth() counts
     * from zero, so March, returned as 2, becomes "3", and getYear() counts from 1900, so 1900 is
     * added.
     */
    private AppointmentToOfficeView createAppointmentToOfficeView() {
        AppointmentToOfficeView view = new AppointmentToOfficeView(context, appointmentContext -> {
            Date firstDate = appointmentContext.getFirstDate();
            if (firstDate != null) {
                context.setMonth(String.valueOf(firstDate.getMonth() + 1));
                context.setYear(String.valueOf(firstDate.getYear() + 1900));
            }
            monthDatePicker.setYearMonth(context.getYear(), context.getMonth(), true);
            // The reported record is parked so the next reload of the master table selects it.
            selectIdAfterReload = appointmentContext.getObjRef();
            String departmentId = appointmentContext.getDepartmentId();
            // With a department, the tree selection triggers the reload through onGroupChanged;
            // without one, the current table is reloaded directly.
            if (departmentId != null) {
                groupContext.setActiveId(departmentId);
                groupsPanel.selectItem(departmentId);
            } else {
                reloadMasterTable();
            }
        });

        if (appointmentToOfficeViewReadyCallback != null) {
            // Deferred so the pending callback receives the view after it has been returned and
            // added to its panel.
            Scheduler.get().scheduleDeferred(() -> appointmentToOfficeViewReadyCallback.accept(view));
        }

        return view;
    }

    private void reloadMasterTable() {
        // главная таблица ещё не создана (отдел не выбран)
        if (recordSetControl == null) {
            return;
        }
        // A parked id is used once and then cleared, so only the first reload after it was set
        // reselects that record; otherwise the selection and the active record are cleared.
        if (selectIdAfterReload != null) {
            context.setActiveId(selectIdAfterReload);
            context.setSelectedIds(new String[] {new String(selectIdAfterReload)});
            selectIdAfterReload = null;
        } else {
            context.setActiveId(null);
            context.setSelectedIds(new String[]{});
            recordSetContext.setActiveRecord(null);
        }
        // The selected ids are passed with the refresh so the control can reselect them after
        // reloading.
        recordSetControl.executeAndRefresh(
            "Загрузка...",
            context.getSelectedIds(),
            requestBuilder.createRefreshRequest()
        );

    }

    /**
     * All actions are enabled first, then narrowed down. Create and delete are off while there are
     * unsaved edits; save and reject need edits and a selected row; cut and settings need a
     * selected row and no edits; paste depends only on whether moveRecordIds is empty.
     */
    private void updateActions(ActionsList actions) {
        Record active = recordSetControl.getSelectedItem();
        boolean notNull = active != null;
        actions.enable();
        boolean modified = recordSetControl.hasModifiedOrNewRecord();
        boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
        boolean canCreate = recordSetContext.isCanCreateRecords();
        actions.get("create").setEnabled(!modified && (canCreate));
        actions.get("delete").setEnabled(!modified && canDelete);
        actions.get("save").setEnabled(modified && notNull);
        actions.get("rejectChanges").setEnabled(modified && notNull);
        actions.get(ACTION_CUT).setEnabled(!modified && notNull);
        actions.get(ACTION_PASTE).setEnabled(!moveRecordIds.isEmpty());
        actions.get(ACTION_SETTINGS).setEnabled(!modified && notNull);
    }

}
