/*
 * Shows a classifier reference book as a grid, with an optional filter panel on the west side and
 * an optional details panel on the south side. The constructor asks for the classifier metadata
 * asynchronously, and the whole layout is built only in the success callback. Selection changes
 * flow from the record-set control into the shared runtime context (active and selected ids), the
 * details panel and any selection dialog. The server commands for filtering, restoring and hiding
 * always carry the section and object type taken from that context.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.BaseStimateFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.resources.RefBooksResources;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.ClassifierRpc;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Also serves as the content of a selection dialog through createSelectableView, which may be
 * called before or after the metadata has arrived.
 */
public class ClassifierView extends CompositeLayout implements SelectableView.IsSelectableView {
    private static final String CODE_FIELDNAME = "CODE";
    private static final String DETAILS_PANEL_CAPTION = "Дополнительные параметры";
    private static final String RESTORE_ACTION = "restoreAction";
    private static final String HIDE_ACTION = "hideAction";
    private static final String HIERARCHY_MODULE = "hierarchy";
    private static final String ACTION_RESET_FILTER = "ACTION_RESET_FILTER";

    /**
     * Only the exact module name "hierarchy" counts as hierarchical; a null module gives false.
     */
    private static boolean isHierarchical(String module) {
        return Objects.equals(HIERARCHY_MODULE, module);
    }

    private final VerticalLayoutContainer wrapContainer = new VerticalLayoutContainer();
    private AbiBorderLayoutContainer container;
    private RecordSetControl recordSetControl;
    /**
     * Created only once the metadata has loaded; until then it is null, and so are the control,
     * the grid view and the request builder.
     */
    RecordSetContext<ClassifierMetadata> recordSetContext;
    private RpcRequestBuilder requestBuilder;
    private GridRecordSetView2 gridRecordSetView;
    /**
     * Server module name, sent with every RpcRequest this view builds.
     */
    final String module;
    final StimateRuntimeContext context;
    private ValidatingSelectableView selectableView;
    /**
     * Both details fields stay null when the metadata has no pages; the selection handler checks
     * detailsPanel before touching either.
     */
    private ClassifierDetalization detailsPanel;
    private AbiContentPanel detailsContentPanel;
    /**
     * Field whose text becomes the code of a selected value; null means the CODE id is used
     * instead.
     */
    private String meaningFieldname;
    private final boolean hierarchical;
    /**
     * In-memory rows served by the DB loader; assigned, as an empty list, only when the metadata
     * reports a DB table.
     */
    List<Record> records;
    private String sectionId;
    /**
     * Set only when the hierarchical filter panel is built, which is why the reset and
     * filtered-state callbacks check it for null.
     */
    private SimpleStimatePropertiesGrid<StimateFieldProperty> filterGrid;

    /**
     * Toolbar actions owned by the view itself, kept apart from the grid's record-set actions.
     */
    private final ActionsList actions = new ActionsList();

    public ClassifierView(String module, String objType) {
        this(module, null, objType);
    }

    /**
     * A null or empty sectionId falls back to the default "100", and the field sectionId is then
     * read back from the context so both always agree.
     */
    public ClassifierView(String module, String sectionId, String objType) {
        this.module = module;
        hierarchical = isHierarchical(module);
        context = new StimateRuntimeContext(
                Strings.isNullOrEmpty(sectionId) ? "100" : sectionId,
                objType
        );
        this.sectionId = context.getSectionId();
        // The wrapper must be the widget before buildView runs, because buildView masks asWidget()
        // and later adds the loaded layout to this wrapper.
        this.initWidget(this.wrapContainer);
        // The reset-filter action must exist before the grid is built, since
        // createGridRecordSetView looks it up by name for the toolbar.
        createActions();
        buildView();
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        meaningFieldname = dialogMetadata.asString("FieldName");
        // A field name of CODE, in any letter case, is treated like no field name, so the
        // conversion below falls back to the record's CODE id.
        if (CODE_FIELDNAME.equalsIgnoreCase(meaningFieldname)) {
            meaningFieldname = null;
        }
        String id = dialogMetadata.asString("ID");
        if (id != null) {
            if (recordSetControl != null) {
                recordSetControl.selectById(id);
            } else {
                context.setActiveId(id);
            }
        }
        selectableView = new ValidatingSelectableView() {

            @Override
            public Widget asWidget() {
                return ClassifierView.this.asWidget();
            }

            @Override
            public RefBookSelectDialog.SelectionResult getSelection() {

                Function<Record, RecordValue> converter = (Record r) -> {
                    // DB tables always take the value from strcode and name; other tables take it
                    // from the chosen meaning field or the CODE id, with the text from NAME.
                    if (recordSetContext.getTableMetadata().isDb()) {
                        return new RecordValue(r.getText("strcode"), r.getText("name"));
                    } else {
                        return new RecordValue((meaningFieldname != null ? r.getText(meaningFieldname) : r.getId(CODE_FIELDNAME)), r.getText("NAME"));
                    }
                };

                return new RefBookSelectDialog.SelectionResult(converter.apply(recordSetControl.getSelectedItem()),
                        Lists.map(recordSetControl.getSelectedItems(), converter).toArray(new RecordValue[0]));
            }

            @Override
            public Size getSize() {
                return new Size(800, 600);
            }
        };
        // Handlers can be bound only once the control exists; otherwise createGridRecordSetView
        // binds them when it creates the control.
        if (recordSetControl != null) {
            selectableView.initSelectionChangeHandlers(recordSetControl);
        }
        return selectableView;
    }

    private void createActions() {
        ActionsBuilder builder = ActionsBuilder.create();
        builder.action(ACTION_RESET_FILTER, "Снять установленный фильтр", this::resetFilter)
                .icon(RefBooksResources.INSTANCE.filterRemove16());
        actions.addAll(builder.build());
    }

    private void buildView() {
        Mask.mask(asWidget(),"Загрузка...");
        // Metadata is requested with the resolved section and object type; everything visible is
        // built in onMetadataLoaded.
        ClassifierRpc.Async.getClassifierMetadata(module, context.getSectionId(), context.getObjType(),new BaseAsyncCallback<ClassifierMetadata>(asWidget()) {

            @Override
            protected void success(ClassifierMetadata metadata) {
                onMetadataLoaded(metadata);
            }
        });
    }

    private void onMetadataLoaded(ClassifierMetadata metadata) {

        // The container has to exist first, because createGridRecordSetView puts the grid into its
        // center region.
        this.container = new AbiBorderLayoutContainer();
        this.createGridRecordSetView(metadata);
        // Only the hierarchical module gets the filter panel, and the reset action's enabled state
        // is asked for from the server as the panel is set up.
        if (hierarchical) {
            updateFilteredState();
            container.setWestWidget(createFilterPanel(), createFilterPanelLayoutData());
        }

        if (metadata.getPages() != null) {
            detailsPanel = new ClassifierDetalization(metadata.getPages(), context.getSectionId(), context.getObjType());
            detailsContentPanel = new AbiContentPanel();
            // The heading starts with the name of any row already selected, for example one chosen
            // earlier through the dialog ID.
            Record ar = recordSetControl.getSelectedItem();
            detailsContentPanel.setHeadingText(DETAILS_PANEL_CAPTION + (ar != null ? " (" + ar.getText("NAME") + ")" : ""));
            detailsContentPanel.add(detailsPanel);
            container.setSouthWidget(detailsContentPanel, createSouthBorderLayoutData());
            // The details region starts collapsed, and its data is initialised only when the
            // details content panel is expanded, so no detail load happens until the user opens
            // it.
            container.collapse(Style.LayoutRegion.SOUTH);
            container.addExpandHandler(e -> {
                if (e.getItem() == detailsContentPanel) {
                    detailsPanel.init();
                }
            });
        }

        // Layout data of 1, 1 lets the container fill the whole wrapper; forceLayout makes the
        // late-added content lay out at once.
        wrapContainer.add(container, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        wrapContainer.forceLayout();
    }

    private BaseStimateFilterPanel<?> createFilterPanel() {
        // The panel's apply callback is filterAction, and the grid built inline is also kept in
        // filterGrid so that the reset and state checks can clear its values.
        BaseStimateFilterPanel<StimateFieldProperty> filterPanel = new BaseStimateFilterPanel<>(this::filterAction, null,
                filterGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), disabledStyle) {

                    @Override
                    protected RpcRequest createSetPropertyRequest(StimateFieldProperty fp, String id, String str, Integer checkState, Integer index,
                                                                  boolean textChanged, String module) {
                        return super.createSetPropertyRequest(fp, id, str, checkState, index, textChanged, module).
                                addParameter("GroupID", "0")
                                .addParameter("ObjType", context.getObjType());
                    }

                    @Override
                    protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, AsyncCallback<Void> callback) {
                        RpcRequest request = new RpcRequest(module, "GetFilterParams");
                        request.addParameter("GroupID", 0);
                        request.addParameter("SectionID", sectionId);
                        request.addParameter("ObjType", context.getObjType());
                        request.addParameter("NeedRefresh", 1);
                        StimateCommonRpc.Async.getParamsMetadata(request, new BaseAsyncCallback<ParamsMetadata>() {

                            @Override
                            protected void success(ParamsMetadata result) {
                                path = result.getPath();
                                PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
                                callback.onSuccess(null);
                            }
                        });
                    }

                }
                , true);

        return filterPanel;
    }

    private BorderLayoutContainer.BorderLayoutData createFilterPanelLayoutData() {
        // West region starts 200 pixels wide and expanded, cannot shrink below 200, can be split
        // and collapsed, and keeps a 5 pixel gap to the grid on its right.
        BorderLayoutContainer.BorderLayoutData wbld = new BorderLayoutContainer.BorderLayoutData(200);
        wbld.setCollapsed(false);
        wbld.setCollapsible(true);
        wbld.setSplit(true);
        wbld.setCollapseMini(true);
        wbld.setMargins(new Margins(0, 5, 0, 0));
        wbld.setMinSize(200);
        return wbld;
    }

    private void filterAction() {
        // Expand "1" is sent with the filter; once the server accepts it, the whole record set is
        // reloaded to show the filtered rows.
        RpcRequest rpcRequest = new RpcRequest(module, "ApplyFilter")
                .addParameter("SectionID", sectionId)
                .addParameter("ObjType", context.getObjType())
                .addParameter("Expand", "1");
        StimateCommonRpc.Async.sendCommand(rpcRequest, new BaseAsyncCallback<Void>() {

            @Override
            protected void success(Void result) {
                recordSetControl.reload();
            }
        });
    }

    /**
     * Decides whether the create-child action may be enabled for the given row.
     */
    private boolean canCreateChild(Record record) {
        if (hierarchical) {
            return true;
        } else {
            // flat classifier: children only under codes whose last segment is 0
            String code = record.getText("CODE");
            if (code != null) {

                // Examples: "1.2.0" splits into three parts with last part 0, so true; "1.2.3"
                // gives false; "5" has one part, so false; a non-numeric last part parses to -1,
                // so false.
                String[] splitedCode = code.split("\\.");
                if (splitedCode.length > 1) {
                    return 0 == Util.parseInt(splitedCode[splitedCode.length - 1], -1);
                }
            }
        }
        return false;
    }

    private ActionsList createRecordSetActions() {
        // Both actions act on the current selection and then run the command through
        // executeAndRefresh, which is given a refresh request built for that same row.
        ActionsList actions = ActionsBuilder.create()
                .action(RESTORE_ACTION,()-> {
                    Record active = recordSetControl.getSelectedItem();
                    RpcRequest restoreRequest = new RpcRequest(module, "RestoreClsCode");
                    // Restore sends the record id, while hide, below, sends the CODE id of the
                    // same row.
                    restoreRequest.addParameter("ID", active.getRecordId());
                    restoreRequest.addParameter("ObjType", context.getObjType());
                    recordSetControl.executeAndRefresh("Восстановить из конфигурации",restoreRequest, requestBuilder.createRefreshRequest(active));
                })
                .hint("Восстановить из конфигурации")
                .action(HIDE_ACTION,()-> {
                    Record active = recordSetControl.getSelectedItem();
                    RpcRequest restoreRequest = new RpcRequest(module, "ChangeStatus");
                    restoreRequest.addParameter("ID", active.getId(CODE_FIELDNAME));
                    restoreRequest.addParameter("ObjType", context.getObjType());
                    // Hidden is sent as the opposite of the row's current state, so the same
                    // action both hides and reopens.
                    restoreRequest.addParameter("Hidden", !active.isHidden());
                    recordSetControl.executeAndRefresh("Обработка...",restoreRequest, requestBuilder.createRefreshRequest(active));
                })
                .hint("Скрыть классификатор")
                .buildActionsList();
        return actions;
    }

    private void createGridRecordSetView(ClassifierMetadata tableMetadata) {
        this.recordSetContext = new RecordSetContext<>(tableMetadata);
        // Automatic restoring of the selection by id is turned off; the active id is instead
        // selected explicitly once the view is attached, further down.
        this.recordSetContext.setRestoreSelectionById(false);
        this.recordSetContext.setAddIdToSaveRequest(true);
        this.recordSetContext.setAutoSave(true);
        // Cells are never editable without update permission; a CODE cell is also locked when the
        // record id contains '-' and $CfgID is not empty, and every other case goes to the grid's
        // default checker.
        this.recordSetContext.setEditCellChecker((record, metadata) -> {
            if (!StimateClientSecurity.hasUpdatePermission(context.getObjType())) {
                return false;
            } else if (CODE_FIELDNAME.equalsIgnoreCase(metadata.getFieldName())) {
                if (record.getRecordId().contains("-") && !Strings.isNullOrEmpty(record.getText("$CfgID"))) {
                    return false;
                }

            }
            return RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, metadata);
        });
        // DB tables are read-only and are served from the in-memory list, which starts empty.
        if (tableMetadata.isDb()) {
            this.recordSetContext.setEditable(false);
            this.records = new ArrayList<>(0);
        }
        // Rows whose id contains '-' get icon "3"; failing that, rows with a non-empty $CfgID get
        // icon "2"; all other rows get no extra icon.
        this.recordSetContext.setExternalIconProvider(model -> {
            if (!Strings.isNullOrEmpty(model.getRecordId()) && model.getRecordId().indexOf('-') > -1) {
                return new String[]{"3"};
            } else if (!Strings.isNullOrEmpty(model.getText("$CfgID"))) {
                return new String[]{"2"};
            }
            return null;
        });
        this.recordSetContext.setCellDecorator(new RecordCellDecorator() {

            @Override
            public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata) {
                // Hidden rows keep the default style and add the strike-through class, followed by
                // a space.
                return super.getCellStyle(record, metadata, tableMetadata) + (record.isHidden() ? AbiCommonResources.CSS.strike() + " " : "");
            }
        });
        // Only non-DB tables get the restore and hide actions and the context menu that shows
        // them.
        if (tableMetadata.isDb()) {
            this.recordSetContext.setEditable(false);
        } else {
            this.recordSetContext.setActions(this.createRecordSetActions());
            this.recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
        }

        requestBuilder =
                new RpcRequestBuilder(module, "HandleTable") {

                    @Override
                    protected RpcRequest addCommonParameters(RpcRequest request) {
                        return super.addCommonParameters(request)
                                .addParameter("SectionID", context.getSectionId())
                                .addParameter("ObjType", context.getObjType());
                    }

                };
        // The DB flag picks the loader: an in-memory loader for DB tables, and null otherwise.
        recordSetControl = new ClassifierRecordSetControl(this, requestBuilder, this.recordSetContext, this.createSBLoader(tableMetadata.isDb()), tableMetadata);

        // On each selection change the context's selected and active ids are updated, the event is
        // passed on to this view's own listeners, and the details panel, when present, gets a new
        // heading and a delayed reload for the active row.
        recordSetControl.addSelectionChangedHandler((SelectionChangedEvent<Record> e) -> {
            context.setSelectedIds(RecordUtils.getIds(e.getSelection()).toArray(new String[0]));
            Record ar = recordSetControl.getSelectedItem();
            context.setActiveId(ar != null ? ar.getRecordId() : null);
            fireEvent(e);
            if (detailsPanel != null) {
                detailsContentPanel.setHeadingText(DETAILS_PANEL_CAPTION + (ar != null ? " (" + ar.getText("NAME") + ")" : ""));
                detailsPanel.delayedReloadData(ar, true);
            }
        });
        // Every reload asks the server again whether a filter is set, which keeps the reset
        // action's enabled state current.
        recordSetControl.addRecordSetControlReloadEventHandler(e -> updateFilteredState());
        RecordSetGridViewActionsSupport actionsSupport = new RecordSetGridViewActionsSupport(recordSetControl);
        // The grid's action support calls updateActions to enable or disable record actions.
        actionsSupport.setActionsUpdater(this::updateActions);
        actionsSupport.addCreateChildRecordAction();
        gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
        gridRecordSetView.asWidget().ensureDebugId("classifierMasterGrid");
        // selectableView exists only if createSelectableView ran before metadata loaded. Otherwise
        // createSelectableView binds its handlers itself.
        if (selectableView != null) {
            selectableView.initSelectionChangeHandlers(recordSetControl);
        }
        recordSetControl.setView(gridRecordSetView);
        // Picks up an id stored by createSelectableView before the grid existed; it may be null.
        recordSetControl.selectById(context.getActiveId());
        // These lookups need the create, createChild and delete actions to be present in the
        // context's action list at this point; permanent disabling keeps later updateActions calls
        // from turning them back on.
        if (!StimateClientSecurity.hasCreatePermission(context.getObjType())) {
            this.recordSetContext.getActions().get("create").setPermanentDisabled();
            this.recordSetContext.getActions().get("createChild").setPermanentDisabled();
        }
        if (!StimateClientSecurity.hasDeletePermission(context.getObjType())) {
            this.recordSetContext.getActions().get("delete").setPermanentDisabled();
        }
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        // The reset-filter toolbar is shown only for the hierarchical module or for metadata
        // marked as filtered, and it sits above the grid at its own height.
        if (hierarchical || tableMetadata.isFilter()) {
            ToolBar toolBar = UI.toolbar().actions(Arrays.asList(actions.get(ACTION_RESET_FILTER))).build();
            vlc.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        }
        vlc.add(gridRecordSetView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        container.setCenterWidget(vlc);
    }

    private AbiMenu createMenu(ActionsList actions) {
        AbiMenu menu = new AbiMenu();
        actions.get(RESTORE_ACTION).addTo(menu);
        actions.get(HIDE_ACTION).addTo(menu);
        return menu;
    }

    /**
     * The loader answers from the records list without any server call, returning null for non-DB
     * tables.
     */
    private StimateBufferedLoader createSBLoader(boolean isDb) {
        if (isDb) {
            return new StimateBufferedLoader() {

                @Override
                public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
                    // Returns the rows from offset up to but not including offset + count of the
                    // in-memory list.
                    callback.onSuccess(records.subList(offset, offset + count));
                }

                @Override
                public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
                    List<Record> resultRecords = new ArrayList<>();
                    for (Record r : records) {
                        if (!recordsId.contains(r.getRecordId())) {
                            continue;
                        }
                        resultRecords.add(r);
                        if (recordsId.size() == resultRecords.size()) {
                            break;
                        }
                    }
                    callback.onSuccess(resultRecords);
                }

            };
        }
        return null;
    }


    private BorderLayoutContainer.BorderLayoutData createSouthBorderLayoutData() {
        // South region starts 250 pixels tall, can be resized between 100 and 400, can be split
        // and collapsed, and keeps a 5 pixel gap above it.
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
        bld.setMinSize(100);
        bld.setCollapsible(true);
        bld.setSplit(true);
        bld.setMaxSize(400);
        bld.setMargins(new Margins(5, 0, 0, 0));
        return bld;
    }

    /**
     * While the context is not editable, for example for DB tables, every action is disabled.
     */
    private void updateActions(ActionsList actions) {
        if (recordSetContext.isEditable()) {
            Record active = recordSetControl.getSelectedItem();
            boolean notNull = active != null;
            // Pending edits or a new row block create, create-child, delete and hide; save and
            // reject are enabled only while there are such edits and a row is selected.
            boolean modified = recordSetControl.hasModifiedOrNewRecord();
            // Restore needs a row with a non-empty id without '-', and a non-empty $CfgID.
            boolean canRestore = notNull && !Strings.isNullOrEmpty(active.getRecordId()) && !active.getRecordId().contains("-") && !Strings.isNullOrEmpty(active.getText("$CfgID"));
            boolean canDelete = this.recordSetControl.canDeleteRecords(this.recordSetControl.getSelectedItems());
            boolean canCreateChild = notNull && (this.canCreateChild(active));
            actions.get(RESTORE_ACTION).setEnabled(canRestore);
            actions.get(HIDE_ACTION).setEnabled(notNull && !modified);
            actions.get("create").setEnabled(!modified);
            actions.get("createChild").setEnabled(!modified && canCreateChild);
            actions.get("delete").setEnabled(!modified && canDelete);
            actions.get("save").setEnabled(modified && notNull);
            actions.get("rejectChanges").setEnabled(modified && notNull);
            // The hide action's hint follows the selected row's hidden state, so it offers to open
            // the row when it is already hidden.
            actions.get(HIDE_ACTION).setHint(notNull && active.isHidden() ? "Открыть классификатор" : "Скрыть классификатор");
        } else {
            actions.disable();
        }
    }

    private void resetFilter() {
        // The selection is captured before the request, so the same row is refreshed once the
        // server has reset the filter.
        Record selected = recordSetControl.getSelectedItem();
        Mask.mask(this, "Сброс фильтра...");
        RpcRequest rpcRequest = new RpcRequest(module, "ResetFilter")
                .addParameter("SectionID", sectionId)
                .addParameter("ObjType", context.getObjType());
        StimateCommonRpc.Async.sendCommand(rpcRequest, new BaseAsyncCallback<Void>(this) {

            @Override
            protected void success(Void result) {
                if (filterGrid != null) {
                    PropertyGridHelper.clearPropertiesValues(filterGrid);
                }
                // With no selection the whole set is reloaded; otherwise only the previously
                // selected row is refreshed by its id.
                if (selected == null) {
                    recordSetControl.reload();
                } else {
                    recordSetControl.refresh(new String[]{selected.getRecordId()});
                }
            }
        });
    }

    private void updateFilteredState() {
        // The server returns the Result attribute as a string; only "1" counts as filtered, and
        // any other value, null included, disables the reset action.
        StimateCommonRpc.Async.sendCommandsReturnStringFromAttribute(new RpcRequest[]{
                new RpcRequest(module, "GetFiltered")
                        .addParameter("SectionID", sectionId)
                        .addParameter("ObjType", context.getObjType())
        },"Result", new BaseAsyncCallback<String>() {
            @Override
            protected void success(String result) {
                boolean filtered = "1".equals(result);
                actions.get(ACTION_RESET_FILTER).setEnabled(filtered);
                // When no filter is set on the server, leftover values in the filter grid are
                // cleared so the panel matches the server state.
                if (!filtered && filterGrid != null) {
                    PropertyGridHelper.clearPropertiesValues(filterGrid);
                }
            }
        });
    }
}
