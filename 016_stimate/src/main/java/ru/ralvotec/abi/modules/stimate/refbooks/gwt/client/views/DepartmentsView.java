/*
 * Builds a GWT/GXT view for a departments reference book. It first fetches the table metadata
 * asynchronously, then lays out a record grid in the center, a collapsible filter panel on the
 * north, an optional details panel on the south, and either a groups list or a users tree on the
 * east. Grid selection changes flow through recordSetControl into the shared
 * StimateRuntimeContext, the details panel and the users tree. Expanding or collapsing the groups
 * panel switches the request builder's All flag and reloads the grid. The view can also serve as a
 * picker inside a selection dialog, turning selected records into RecordValue pairs. Most fields
 * stay null until the metadata callback runs, so code that can run earlier, such as
 * createSelectableView, has to check them.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CheckChangeEvent;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.FunctionalKeyProvider;
import ru.ralvotec.abi.common.gwt.client.data.ValueProviders;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridCellContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.DepartmentsRpc;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Only the empty wrapper exists after construction; everything else is created inside the metadata
 * callback started by buildView.
 */
@TestView
public class DepartmentsView extends CompositeLayout implements SelectableView.IsSelectableView {
    /**
     * Column metadata id whose field gets an OrganizationEditDialog as its custom dialog in
     * createGridRecordSetView.
     */
    private static final String ORGANIZATION_COLUMN_ID = "2";
    /**
     * Field whose id identifies a record in the hide request and serves as the fallback picker
     * value; createSelectableView clears meaningFieldname when it equals this name in any case.
     */
    private final static String CODE_FIELDNAME = "CODE";
    private static final String DETAILS_PANEL_CAPTION = "Дополнительные параметры";
    /**
     * Action keys are looked up again in createMenu and updateActions, so they must match the
     * names given to ActionsBuilder.
     */
    private static final String RESTORE_ACTION = "restoreAction";
    private static final String HIDE_ACTION = "hideAction";
    /**
     * Module name used by the grid's request builder and by the restore and hide requests.
     */
    private static final String MODULE = "departments";

    /**
     * Custom dialog for the organization cell. setContexValue loads the row's department history
     * into the form and the names grid. OK saves the edited history, and getSelection computes the
     * text to show in the cell.
     */
    private static class OrganizationEditDialog extends CustomStimateFieldDialog {

        /**
         * The cell value passed to setContexValue; getSelection rewrites its text in place and
         * returns the same object.
         */
        private RecordValue currentValue;
        /**
         * Row being edited; its record id keys both the load and the save call, so setContexValue
         * must run before the dialog is confirmed.
         */
        private Record currentRecord;
        private StimateField attachedOrganization;
        private FormWidget form;
        private TextField nameField;
        private TextField titleField;
        private CompositeGrid<DepartmentHistory.NameHistory> namesHistoryGrid;

        /**
         * With the close tool off, the dialog is left through its buttons, so onDialogHide sees
         * which button was pressed.
         */
        OrganizationEditDialog() {
            setWidth(600);
            addDialogHideHandler(this::onDialogHide);
            setClosable(false);
            // Create appends an empty name-history row and remove deletes the selected rows; both
            // actions are placed in the grid's context menu.
            ActionsList actionsList = UI.actions()
                    .create(this::onAddNameHistory)
                    .remove(this::onDeleteNameHistory)
                    .buildActionsList();
            ToolBar toolBar = UI.toolbar().build();
            Menu contextMenu = new Menu();
            actionsList.addTo(contextMenu, toolBar);
            // Read-only, button-style field over the organizations module; at save time its value
            // must carry an id that parses as an integer.
            attachedOrganization = new StimateField(new StimateFieldMetadataBuilder()
                    .module("organizations")
                    .dataType(5)
                    .editStyle(EditStyle.button)
                    .editable(false)
                    .asColumnMetadata());
            // Form bound to DepartmentHistory; its three fields are copied to and from the RPC
            // model by hand in setContexValue and onDialogHide.
            form = UI.form(DepartmentHistory.class)
                    .field("Присоединенная организация", attachedOrganization)
                    .field("Название по умолчанию", nameField = new TextField())
                    .field("Полное наименование", titleField = new TextField())
                    .build();
            namesHistoryGrid = createNamesHistoryGrid();
            namesHistoryGrid.setContextMenu(contextMenu);
            setWidget(UI.containers().vertical()
                    .add(form, 1, 0)
                    .add(namesHistoryGrid, 1, 1)
                    .build());
        }

        /**
         * The new row starts with empty fields that the user fills in the grid; a row left without
         * a date sorts first in getSelection.
         */
        private void onAddNameHistory() {
            DepartmentHistory.NameHistory nameHistory = new DepartmentHistory.NameHistory();
            namesHistoryGrid.getStore().add(nameHistory);
        }

        /**
         * Removes every selected row, then moves the selection to the first remaining row, or to
         * nothing if the grid is empty.
         */
        private void onDeleteNameHistory() {
            List<DepartmentHistory.NameHistory> selection = namesHistoryGrid.getSelectionModel().getSelectedItems();
            Lists.forEach(selection, namesHistoryGrid.getStore()::remove);
            selectFirstNameHistory();
        }

        /**
         * The false argument replaces any existing selection instead of adding to it.
         */
        private void selectFirstNameHistory() {
            if (namesHistoryGrid.getStore().size() > 0) {
                namesHistoryGrid.getSelectionModel().select(namesHistoryGrid.getStore().get(0), false);
            }
        }

        /**
         * Cell edits write back through the NameHistory setters; the date column uses the short
         * date format, and row keys come from GeneratedKeyProvider rather than from row fields.
         */
        private CompositeGrid<DepartmentHistory.NameHistory> createNamesHistoryGrid() {
            CompositeGrid<DepartmentHistory.NameHistory> grid = UI.grid(DepartmentHistory.NameHistory.class)
                    .key(new GeneratedKeyProvider<>())
                    .dateColumn("Дата", DepartmentHistory.NameHistory::getUsedDate, DepartmentHistory.NameHistory::setUsedDate, 70)
                    .cell(new DateCell(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT)))
                    .textColumn("Основное название", DepartmentHistory.NameHistory::getName, DepartmentHistory.NameHistory::setName, 200)
                    .textColumn("Полное наименование", DepartmentHistory.NameHistory::getTitle, DepartmentHistory.NameHistory::setTitle, 300)
                    .build();
            return grid;
        }

        /**
         * Only OK saves. The history is built from the form fields and from every row in the
         * store, in store order. The attached organization must hold a value whose id is a decimal
         * integer, otherwise parseInt throws before the RPC is sent.
         */
        private void onDialogHide(DialogHideEvent event) {
            if (event.getHideButton().equals(Dialog.PredefinedButton.OK)) {
                DepartmentHistory departmentHistory = new DepartmentHistory();
                departmentHistory.setName(nameField.getValue());
                departmentHistory.setTitle(titleField.getValue());
                departmentHistory.setAttachedOrganizationId(Integer.parseInt(attachedOrganization.getValue().getId()));
                departmentHistory.setAttachedOrganizationName(attachedOrganization.getValue().getText());
                departmentHistory.setNamesHistory(namesHistoryGrid.getStore().getAll().toArray(new DepartmentHistory.NameHistory[0]));
                // The record id must also be numeric here; the result is handled by a
                // ClientAsyncCallback bound to this dialog.
                DepartmentsRpc.Async.saveDepartmentHistory(Integer.valueOf(currentRecord.getRecordId()), departmentHistory, new ClientAsyncCallback<>(this));
            }
        }

        /**
         * Called with the grid's cell context, so the cast to GridCellContext<Record> relies on
         * the dialog being opened from a Record grid. The heading is set at once, but the form
         * keeps its previous contents until the history response arrives.
         */
        @Override
        public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
            GridCellContext<Record> gridCellContext = (GridCellContext<Record>) cellContext;
            currentRecord = gridCellContext.getModel();
            currentValue = cellValue;
            setHeadingText("Код подразделения: " + currentRecord.getText(CODE_FIELDNAME));
            // The reply replaces all form content. The grid store is cleared before refilling, so
            // rows from an earlier record never remain; if the history array is null the grid
            // stays empty and no sorting or selection happens.
            DepartmentsRpc.Async.getDepartmentHistory(Integer.parseInt(currentRecord.getRecordId()), new BaseAsyncCallback<DepartmentHistory>() {
                @Override
                protected void success(DepartmentHistory result) {
                    nameField.setValue(result.getName());
                    titleField.setValue(result.getTitle());
                    attachedOrganization.setValue(new RecordValue(String.valueOf(result.getAttachedOrganizationId()), result.getAttachedOrganizationName()));
                    namesHistoryGrid.getStore().clear();
                    if (result.getNamesHistory() != null) {
                        namesHistoryGrid.getStore().addAll(Arrays.asList(result.getNamesHistory()));
                        // Orders rows by used date ascending, so selectFirstNameHistory then picks
                        // index 0 of that order.
                        namesHistoryGrid.getStore().addSortInfo(new Store.StoreSortInfo<DepartmentHistory.NameHistory>(ValueProviders.of(
                                DepartmentHistory.NameHistory::getUsedDate, DepartmentHistory.NameHistory::setUsedDate), SortDir.ASC));
                        selectFirstNameHistory();
                    }
                }
            });
        }

        /**
         * The cell text is the name of the row with the latest date. Example: rows A with no date,
         * B with an earlier date and C with a later date sort as A, B, C, so C's name is used. If
         * that name is empty, the text falls back to the attached organization's text, then to the
         * default-name field.
         */
        @Override
        protected RecordValue getSelection() {
            String actualName = null;
            if (namesHistoryGrid.getStore().size() > 0) {
                List<DepartmentHistory.NameHistory> nameHistoryList = new ArrayList<>(namesHistoryGrid.getStore().getAll());
                // entries without a date go first
                Collections.sort(nameHistoryList, (o1, o2) -> o1.getUsedDate() == null ? -1
                        : o2.getUsedDate() == null ? 1 : o1.getUsedDate().compareTo(o2.getUsedDate()));
                actualName = nameHistoryList.get(nameHistoryList.size() - 1).getName();
            }
            if (Strings.isNullOrEmpty(actualName)) {
                // Reached whenever the grid is empty or the latest name is blank, and then
                // requires the attached organization field to hold a value.
                actualName = attachedOrganization.getValue().getText();
            }
            if (Strings.isNullOrEmpty(actualName)) {
                actualName = nameField.getValue();
            }
            // The id of the original cell value is kept; only its text changes.
            currentValue.setText(actualName);
            return currentValue;
        }
    }

    /**
     * Checkable tree of a department's users, where a check means the user is linked to the
     * department. Ticking or unticking a box sends setUserLinked for currentDepartmentId.
     */
    private static class UsersWidget extends Composite {
        /**
         * Users are keyed by id and added as root nodes, so the tree is a flat list.
         */
        private final TreeStore<DepartmentUser> usersStore = new TreeStore<DepartmentUser>(new FunctionalKeyProvider<>(DepartmentUser::getId));
        /**
         * Kept in a field so the very same handler instance can be detached and re-attached around
         * programmatic check updates.
         */
        private final CheckChangeEvent.CheckChangeHandler<DepartmentUser> checkChangeHandler = this::onCheckChange;
        /**
         * Labels come from getName; the null setter makes the value provider read-only.
         */
        private final Tree<DepartmentUser, String> usersTree = new Tree(usersStore, ValueProviders.of("name", BaseStimateNamedModel::getName, null));
        private HandlerRegistration checkChangeHandlerRegistration;
        private Integer currentDepartmentId;

        UsersWidget() {
            usersTree.setCheckable(true);
            checkChangeHandlerRegistration = usersTree.addCheckChangeHandler(checkChangeHandler);
            // Sorts by name ascending; compareTo requires every user to have a non-null name.
            usersStore.addSortInfo(new Store.StoreSortInfo<DepartmentUser>((u1, u2) -> u1.getName().compareTo(u2.getName()), SortDir.ASC));
            initWidget(usersTree);
        }

        /**
         * The checkbox changes immediately, but the user model's state flag is updated only after
         * the server confirms the link change.
         */
        private void onCheckChange(CheckChangeEvent<DepartmentUser> event) {
            DepartmentsRpc.Async.setUserLinked(currentDepartmentId, event.getItem().getId(), event.getChecked() == Tree.CheckState.CHECKED, new BaseAsyncCallback<Void>() {
                @Override
                public void success(Void result) {
                    event.getItem().setState(event.getChecked() == Tree.CheckState.CHECKED);
                }
            });
        }

        /**
         * currentDepartmentId is set before the request, so any check change made while the users
         * load already targets this department.
         */
        public void showDepartmentUsers(Integer departmentId) {
            currentDepartmentId = departmentId;
            DepartmentsRpc.Async.getUsers(departmentId, new BaseAsyncCallback<DepartmentUser[]>() {
                @Override
                protected void success(DepartmentUser[] users) {
                    // The handler is detached while the store is reloaded and checks are applied,
                    // so restoring the server's check marks does not send a setUserLinked call for
                    // each user; it is re-attached at the end.
                    checkChangeHandlerRegistration.removeHandler();
                    usersStore.clear();
                    List<DepartmentUser> usersList = Arrays.asList(users);
                    usersStore.add(usersList);
                    // Checks exactly the users whose state flag is true.
                    usersTree.setCheckedSelection(FluentIterable.from(usersList).filter(u -> u.isState()).toList());
                    checkChangeHandlerRegistration = usersTree.addCheckChangeHandler(checkChangeHandler);
                }
            });
        }
    }

    /**
     * Request builder for the grid; every request carries the section id, the object type and the
     * All flag. As an inner class it reads the outer view's context.
     */
    private final class DepsRpcRequestBuilder extends RpcRequestBuilder {
        /**
         * Set true when the groups panel expands and false when it collapses; sent as All = "1" or
         * "0".
         */
        private boolean showGroups = false;

        private DepsRpcRequestBuilder(String module, String token) {
            super(module, token);
        }

        @Override
        protected RpcRequest addCommonParameters(RpcRequest request) {
            return super.addCommonParameters(request)
                    .addParameter("SectionID", context.getSectionId())
                    .addParameter("ObjType", context.getObjType())
                    .addParameter("All", showGroups ? "1" : "0");
        }

        public void setShowGroups(boolean showGroups) {
            this.showGroups = showGroups;
        }
    }

    /**
     * East-panel list of groups with ">>" to add and "<<" to remove. Adding uses the master grid's
     * active record id, removing uses the selected group, and every reply replaces the whole list.
     */
    private class GroupsWidget extends CompositeLayout {
        private final ListView<RecordValue, String> listView;
        private final ListStore<RecordValue> listStore;
        /**
         * The outer view's runtime context; its active id is the grid's active record.
         */
        private final StimateRuntimeContext masterContext;

        /**
         * Reloads the list from the result and then optionally selects selectId, either in this
         * list or in the master grid.
         */
        private class GroupsCallback extends BaseAsyncCallback<DepartmentsGroupsResult> {
            private final boolean selectInMaster;
            private final String selectId;

            private GroupsCallback() {
                this(null, false);
            }

            private GroupsCallback(String selectId, boolean selectInMaster) {
                super(listView);
                this.selectId = selectId;
                this.selectInMaster = selectInMaster;
            }

            @Override
            protected void success(DepartmentsGroupsResult result) {
                // An unsuccessful result leaves the list untouched; a successful one with null
                // groups leaves it empty.
                if (result.isSuccessful()) {
                    listStore.clear();
                    if (result.getGroups() != null) {
                        listStore.addAll(Arrays.asList(result.getGroups()));
                        if (!Strings.isNullOrEmpty(selectId)) {
                            // After a delete, the deleted group's id is selected in the master
                            // grid. After an add, the master id is looked up in the list and
                            // selected only if the reply contains it.
                            if (selectInMaster) {
                                recordSetControl.selectById(selectId);
                            } else {
                                RecordValue rv = listStore.findModelWithKey(selectId);
                                if (rv != null) {
                                    listView.getSelectionModel().select(rv, false);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The list is keyed by RecordValue id, and a null item yields a null key.
         */
        private GroupsWidget(StimateRuntimeContext context) {
            masterContext = context;
            listStore = new ListStore<RecordValue>(new ModelKeyProvider<RecordValue>() {
                @Override
                public String getKey(RecordValue item) {
                    return item != null ? item.getId() : null;
                }
            });
            listView = new ListView(listStore, ValueProviders.readOnly(RecordValue::getText));
            TextButton addBtn = new TextButton(">>");
            addBtn.setTitle("Добавить группу");
            TextButton removeBtn = new TextButton("<<");
            removeBtn.setTitle("Удалить группу");
            addBtn.addSelectHandler(e -> addGroup());
            removeBtn.addSelectHandler(e -> deleteGroup());
            initWidget(UI.containers().horizontal()
                    .add(UI.containers().vertical()
                            .add(addBtn)
                            .add(removeBtn)
                            .build(), -1, 1)
                    .add(listView, 1, 1)
                    .build());
            // The remove button is enabled only while at least one group is selected.
            listView.getSelectionModel().addSelectionChangedHandler(e -> removeBtn.setEnabled(!Lists.isNullOrEmpty(e.getSelection())));
        }

        /**
         * Does nothing when the master grid has no active record.
         */
        private void addGroup() {
            String masterId = masterContext.getActiveId();
            if (!Strings.isNullOrEmpty(masterId)) {
                DepartmentsRpc.Async.addGroup(masterId, new GroupsCallback(masterId, false));
            }
        }

        /**
         * Does nothing when no group is selected.
         */
        private void deleteGroup() {
            RecordValue selectedItem = listView.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                String id = selectedItem.getId();
                DepartmentsRpc.Async.deleteGroup(id, new GroupsCallback(id, true));
            }
        }

        /**
         * Reloads the list without selecting anything; called when the groups panel is expanded.
         */
        public void refresh() {
            DepartmentsRpc.Async.getGroups(new GroupsCallback());
        }
    }

    /**
     * The only widget given to initWidget; the border layout is added to it once the metadata has
     * loaded.
     */
    private final VerticalLayoutContainer wrapContainer = new VerticalLayoutContainer();
    /**
     * Holds section id, object type, and the active and selected ids. It is read by the request
     * builder, permission checks, the groups widget and the picker.
     */
    final StimateRuntimeContext context;
    /**
     * Non-null only when groups are disabled, which is why the selection handler checks it.
     */
    protected UsersWidget usersWidget;
    private AbiBorderLayoutContainer container;
    private RecordSetControl recordSetControl;
    RecordSetContext<ClassifierMetadata> recordSetContext;
    private DepsRpcRequestBuilder requestBuilder;
    private GridRecordSetView2 gridRecordSetView;
    private ValidatingSelectableView selectableView;
    private DepartmentsDetalization detailsPanel;
    private AbiContentPanel detailsContentPanel;
    private String meaningFieldname;
    /**
     * Set to true by the only constructor body that assigns it, so canCreateChild returns true
     * without inspecting the code.
     */
    private final boolean hierarchical;
    /**
     * Taken from the metadata; decides whether the east panel shows groups or users.
     */
    private boolean groupsEnabled = true;
    private GroupsWidget groupsWidget;
    /**
     * Data source for the loader that createSBLoader builds in DB mode.
     */
    final List<Record> records = new ArrayList<>();
    private TextField filterField;
    /**
     * Updated by the filter checkbox and sent with each doFilter request.
     */
    private boolean showParentsInFilter;
    /**
     * Created in createMenu; updateActions sets its enabled and checked state from the selected
     * record.
     */
    private CheckMenuItem favoritesCheckMenuItem;

    /**
     * Delegates with the same default section id that the other constructor uses for a null or
     * empty argument.
     */
    public DepartmentsView() {
        this("100");
    }

    /**
     * A null or empty section id falls back to the default. Only the wrapper is built
     * synchronously; buildView fills it later.
     */
    public DepartmentsView(String sectionId) {
        hierarchical = true;
        context = new StimateRuntimeContext(Strings.isNullOrEmpty(sectionId) ? "100" : sectionId, "2773");
        initWidget(wrapContainer);
        buildView();
    }

    /**
     * May run before or after the metadata arrives. If the grid already exists, the id is selected
     * now and selection handlers are attached now. Otherwise the id is stored as the context's
     * active id, and createGridRecordSetView selects it and attaches the handlers later.
     */
    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        // FieldName chooses which field supplies the returned value; CODE is mapped to null so the
        // record's CODE id is used instead.
        meaningFieldname = dialogMetadata.asString("FieldName");
        if(CODE_FIELDNAME.equalsIgnoreCase(meaningFieldname)){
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
                return DepartmentsView.this.asWidget();
            }

            @Override
            public RefBookSelectDialog.SelectionResult getSelection() {
                // In DB mode the value pair is strcode and name. Otherwise it is the meaning
                // field's text, or the CODE id when no meaning field is set, paired with Title;
                // for example, meaningFieldname X gives RecordValue(text of X, Title).
                Function<Record, RecordValue> converter = (r)->{
                    if (recordSetContext.getTableMetadata().isDb()) {
                        return new RecordValue(r.getText("strcode"), r.getText("name"));
                    }
                    return new RecordValue(meaningFieldname != null ? r.getText(meaningFieldname) : r.getId(CODE_FIELDNAME), r.getText("Title"));
                };
                // The first argument converts the active record; the second converts every
                // selected record in the order the control returns them.
                return new RefBookSelectDialog.SelectionResult(converter.apply(recordSetControl.getSelectedItem()), Lists.map(recordSetControl.getSelectedItems(), converter).toArray(new RecordValue[0]));
            }

            @Override
            public Size getSize() {
                return new Size(800, 600);
            }
        };
        if (recordSetControl != null) {
            selectableView.initSelectionChangeHandlers(recordSetControl);
        }
        return selectableView;
    }

    /**
     * Masks the view while loading. Order inside the callback matters: the grid is built first
     * because the south heading and the later handlers use container, recordSetControl and
     * requestBuilder. The east and north panels follow, and the container joins the wrapper last.
     */
    private void buildView() {
        Mask.mask(asWidget(), "Загрузка...");
        DepartmentsRpc.Async.getMetadata(context.getSectionId(), (new BaseAsyncCallback<DepartmentsTableMetadata>(asWidget()) {
            protected void success(DepartmentsTableMetadata metadata) {
                groupsEnabled = metadata.isGroupsEnabled();
                container = new AbiBorderLayoutContainer();
                createGridRecordSetView(metadata);
                if (metadata.getPages() != null) {
                    // The details panel exists only when the metadata has pages, and its region
                    // starts collapsed.
                    detailsPanel = new DepartmentsDetalization(metadata.getPages(), context.getSectionId(), context.getObjType());
                    BorderLayoutContainer.BorderLayoutData southBorderLayoutData = new BorderLayoutContainer.BorderLayoutData(250);
                    southBorderLayoutData.setMinSize(100);
                    southBorderLayoutData.setCollapsible(true);
                    southBorderLayoutData.setSplit(true);
                    southBorderLayoutData.setMaxSize(400);
                    southBorderLayoutData.setMargins(new Margins(5, 0, 0, 0));

                    detailsContentPanel = new AbiContentPanel();
                    Record ar = recordSetControl.getSelectedItem();
                    // Heading format matches the one set in the selection handler: caption, plus
                    // the selected record's Title in parentheses when there is one.
                    detailsContentPanel.setHeadingText(DETAILS_PANEL_CAPTION + (ar != null ? " (" + ar.getText("Title") + ")" : ""));
                    detailsContentPanel.add(detailsPanel);
                    container.setSouthWidget(detailsContentPanel, southBorderLayoutData);
                    container.collapse(Style.LayoutRegion.SOUTH);
                    // The details panel is initialised only when its region expands. The inner
                    // panel's expand is deferred until the current event has finished.
                    container.addExpandHandler((e) -> {
                        if (e.getItem() == detailsContentPanel) {
                            detailsPanel.init();
                            Scheduler.get().scheduleDeferred(detailsPanel.asContentPanel()::expand);
                        }
                    });
                }
                if (groupsEnabled) {
                    addGroupsWidget();
                } else {
                    addUsersWidget();
                }
                // The region's panel wraps the east widget, so getWidget is compared with
                // groupsWidget. When groups are disabled, groupsWidget is null and neither handler
                // acts.
                container.addExpandHandler((e) -> {
                    if (e.getItem().getWidget() == groupsWidget) {
                        requestBuilder.setShowGroups(true);
                        recordSetControl.refresh();
                        groupsWidget.refresh();
                    }
                });
                container.addCollapseHandler((e) -> {
                    if (e.getItem().getWidget() == groupsWidget) {
                        requestBuilder.setShowGroups(false);
                        recordSetControl.refresh();
                    }
                });
                // фильтр
                BorderLayoutContainer.BorderLayoutData fBld = new BorderLayoutContainer.BorderLayoutData(56);
                fBld.setCollapsible(true);
                fBld.setSplit(true);
                fBld.setCollapseMini(true);
                fBld.setMinSize(56);
                fBld.setMaxSize(56);
                fBld.setMargins(new Margins(0, 0, 0, 0));
                fBld.setFloatable(false);
                fBld.setCollapsed(true);
                container.setNorthWidget(createFilterPanel(), fBld);
                // The container is added after the view was built, so the layout is forced for it
                // to size.
                wrapContainer.add(container, new VerticalLayoutContainer.VerticalLayoutData(1.0D, 1.0D));
                wrapContainer.forceLayout();
            }
        }));
    }

    private void addUsersWidget() {
        addEastWidget("Пользователи", usersWidget = new UsersWidget());
    }

    private void addGroupsWidget() {
        addEastWidget("Группы", groupsWidget = new GroupsWidget(context));
    }

    /**
     * Both east variants share these settings: 250 wide, at least 150, split, collapse-mini, and
     * initially collapsed.
     */
    private void addEastWidget(String header, Widget widget) {
        AbiContentPanel rightPanel = new AbiContentPanel();
        rightPanel.addExpandHandler(e -> System.out.println());
        rightPanel.setHeadingText(header);
        rightPanel.setWidget(widget);
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
        bld.setCollapsible(true);
        bld.setSplit(true);
        bld.setCollapseMini(true);
        bld.setMinSize(150);
        bld.setMargins( new Margins(0, 0, 0, 5));
        bld.setFloatable(false);
        bld.setCollapsed(true);
        container.setEastWidget(rightPanel, bld);
    }

    /**
     * Text field 400 wide, a show-parents checkbox and an apply action. Ctrl+Enter inside the
     * panel, caught by KeyNav, also runs doFilter.
     */
    private IsWidget createFilterPanel() {
        AbiContentPanel panel = new AbiContentPanel();
        panel.setHeadingText("Фильтр");
        panel.setWidget(UI.toolbar()
                .widget(filterField = new TextField())
                .w(400)
                .checkBox("Показывать родительские узлы")
                .onValueChanged(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean v) {
                        showParentsInFilter = v;

                    }
                })
                .actions(UI.actions()
                        .action("filter", "Применить", this::doFilter)
                        .hotkey("Crtl+Enter")
                        .hotkeysTargets(filterField))
                .build());
        new KeyNav(panel) {
            @Override
            public void onEnter(NativeEvent evt) {
                // Plain Enter is ignored; with Ctrl, the event is stopped so it does not reach
                // other handlers.
                if (evt.getCtrlKey()) {
                    doFilter();
                    evt.stopPropagation();
                    evt.preventDefault();
                }
            }
        };
        return panel;
    }

    /**
     * Sends the filter text and the show-parents flag for this section; the grid reloads only when
     * the server answers true.
     */
    private void doFilter() {
        DepartmentFilter departmentFilter = new DepartmentFilter();
        departmentFilter.setValue(filterField.getValue());
        departmentFilter.setShowParents(showParentsInFilter);
        DepartmentsRpc.Async.applyFilter(context.getSectionId(), departmentFilter, new ClientAsyncCallback<Boolean>(this) {
            @Override
            protected void success(Boolean filtered) {
                if (filtered) {
                    recordSetControl.refresh();
                }
            }
        });
    }

    /**
     * Outside hierarchical mode, a child is allowed only when the code has at least two
     * dot-separated parts and the last one parses to 0. Example: "12.0" allows it; "12.3", "12"
     * and "12.x" do not, because the unparsable part becomes -1.
     */
    private boolean canCreateChild(Record record) {
        if (hierarchical)
            return true;
        String code = record.getText("CODE");
        if (code != null) {
            String[] splitedCode = code.split("\\.");
            if (splitedCode.length > 1) {
                return 0 == Util.parseInt(splitedCode[splitedCode.length - 1], -1);
            }
        }
        return false;
    }

    /**
     * Binds save, delete, create, createChild and rejectChanges to recordSetControl, and restore
     * and hide to this view. Without the matching permission, create, createChild and delete are
     * marked permanently disabled.
     */
    private ActionsList createActions() {
        ActionsList actions = ActionsBuilder.create()
                .action("save", recordSetControl::saveRecord)
                .hint("Сохранить")
                .icon(DefaultResources.INSTANCE.iconSave())
                .hotkey("Ctrl+S")
                .action("delete", recordSetControl::deleteRecords)
                .hint("Удалить")
                .icon(DefaultResources.INSTANCE.remove())
                .hotkey("Ctrl+Del")
                .action("create", recordSetControl::createRecord)
                .hint("Добавить группу")
                .icon(CommonResources.$.actionCreate())
                .hotkey("Insert")
                .action("createChild", recordSetControl::createChildRecord)
                .hint("Добавить подгруппу")
                .icon(CommonResources.$.actionCreate())
                .action("rejectChanges", recordSetControl::rejectChanges)
                .hint("Отменить изменения")
                .icon(DefaultResources.INSTANCE.iconCancel())
                .action(RESTORE_ACTION, this::restoreFromConfig)
                .hint("Восстановить из конфигурации")
                .action(HIDE_ACTION, this::hideAction)
                .hint("Скрыть классификатор")
                .buildActionsList();
        if (!StimateClientSecurity.hasCreatePermission(context.getObjType())) {
            actions.get("create").setPermanentDisabled();
            actions.get("createChild").setPermanentDisabled();
        }
        if (!StimateClientSecurity.hasDeletePermission(context.getObjType())) {
            actions.get("delete").setPermanentDisabled();
        }
        return actions;
    }

    /**
     * Toggles the hidden flag by sending the negation of the record's current state, then
     * refreshes that record. Needs a selected record; updateActions enables the action only then.
     */
    private void hideAction(){
        final Record active = recordSetControl.getSelectedItem();
        RpcRequest restoreRequest = new RpcRequest(MODULE, "ChangeStatus");
        restoreRequest.addParameter("ID", active.getId(CODE_FIELDNAME));
        restoreRequest.addParameter("ObjType", context.getObjType());
        restoreRequest.addParameter("Hidden", !active.isHidden());
        recordSetControl.executeAndRefresh("Обработка...", restoreRequest, requestBuilder.createRefreshRequest(active));
    }

    /**
     * Virtual favorites are skipped. Otherwise the server changes the favorite state, and the grid
     * reloads when it answers true.
     */
    private void doFavoritesAction(){
        final Record active = recordSetControl.getSelectedItem();
        FavoriteKind kind = getFavoriteKind(active);
        if(kind == FavoriteKind.VIRTUAL)
            return;
        DepartmentsRpc.Async.handleFavoriteState(active.getRecordId(), kind, new ClientAsyncCallback<Boolean>(this) {
            @Override
            protected void success(Boolean filtered) {
                if (filtered) {
                    recordSetControl.refresh();
                }
            }
        });
    }

    /**
     * Reads the Favorite id as an enum ordinal. A missing or non-numeric value falls back to
     * EMPTY's ordinal; for example "1" maps to the constant declared second.
     */
    private FavoriteKind getFavoriteKind(final Record active) {
        Integer fav = SafeUtils.toInteger(active.getId("Favorite"), FavoriteKind.EMPTY.ordinal());
        FavoriteKind kind = EnumUtils.getByOrdinal(FavoriteKind.class, fav);
        return kind;
    }

    /**
     * Sends RestoreClsCode with the selected record's id and object type, then refreshes that
     * record.
     */
    private void restoreFromConfig(){
        final Record active = recordSetControl.getSelectedItem();
        RpcRequest restoreRequest = new RpcRequest(MODULE, "RestoreClsCode");
        restoreRequest.addParameter("ID", active.getRecordId());
        restoreRequest.addParameter("ObjType", context.getObjType());
        recordSetControl.executeAndRefresh("Восстановить из конфигурации", restoreRequest, requestBuilder.createRefreshRequest(active));
    }

    private void createGridRecordSetView(ClassifierMetadata tableMetadata) {
        recordSetContext = new RecordSetContext<>(tableMetadata);
        recordSetContext.setRestoreSelectionById(false);
        recordSetContext.setAddIdToSaveRequest(true);
        // Without update permission nothing is editable. The code column is also locked for
        // records whose id contains '-' and that have a $CfgID; everything else follows the grid's
        // default checker.
        recordSetContext.setEditCellChecker((record, metadata) -> {
            if (!StimateClientSecurity.hasUpdatePermission(context.getObjType())) return false;
            if ("code".equalsIgnoreCase(metadata.getFieldName()) && record.getRecordId().contains("-") && !Strings.isNullOrEmpty(record.getText("$CfgID"))) {
                return false;
            }
            return RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, metadata);
        });
        if (tableMetadata.isDb()) {
            recordSetContext.setEditable(false);
        }
        // The '-' check wins over the $CfgID check; records matching neither get no extra icon.
        recordSetContext.setExternalIconProvider(model -> {
            if (!Strings.isNullOrEmpty(model.getRecordId()) && model.getRecordId().indexOf('-') > -1) {
                return new String[]{"3"};
            }
            if (!Strings.isNullOrEmpty(model.getText("$CfgID"))) {
                return new String[]{"2"};
            }
            return null;
        });
        // Hidden records get the strike style appended; the trailing space keeps it apart from any
        // following class.
        recordSetContext.setCellDecorator(new RecordCellDecorator() {
            @Override
            public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata) {
                return super.getCellStyle(record, metadata, tableMetadata) + (record.isHidden() ? AbiCommonResources.CSS.strike()+" " : "");
            }
        });
        requestBuilder = new DepsRpcRequestBuilder(MODULE, "HandleTable");
        // In non-DB mode createSBLoader returns null, so the control gets a null loader.
        recordSetControl = new RecordSetControl(requestBuilder, recordSetContext, createSBLoader(tableMetadata.isDb())) {
        };

        // Mirrors the selection into the context, re-fires the event on this view for outside
        // listeners, updates the details caption and schedules a details reload, then loads users
        // for a saved record.
        recordSetControl.addSelectionChangedHandler((e) -> {
            context.setSelectedIds(RecordUtils.getIds(e.getSelection()).toArray(new String[0]));
            Record ar = recordSetControl.getSelectedItem();
            context.setActiveId(ar != null ? ar.getRecordId() : null);
            fireEvent(e);
            if (detailsPanel != null) {
                detailsContentPanel.setHeadingText(DETAILS_PANEL_CAPTION + (ar != null ? " (" + ar.getText("Title") + ")" : ""));
                detailsPanel.delayedReloadData(ar, true);
            }
            if (ar != null && !ar.isNewRecord() && usersWidget != null) {
                // A saved record's id parses as an integer; a new record has no users yet.
                usersWidget.showDepartmentUsers(Integer.valueOf(ar.getRecordId()));
            }
        });
        // Only the organization column's field gets the custom dialog; each created field receives
        // its own dialog instance.
        gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), this.recordSetContext, new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetField createField(ColumnMetadata columnMetadata) {
                RecordSetField field = super.createField(columnMetadata);
                if (ORGANIZATION_COLUMN_ID.equals(columnMetadata.getId())) {
                    field.getCell().setCustomDialog(new OrganizationEditDialog());
                }
                return field;
            }
        });
        gridRecordSetView.setBorders(true);
        gridRecordSetView.asWidget().ensureDebugId("classifierMasterGrid");
        // DB mode stays read-only with no actions or menu; otherwise actions, the context menu and
        // the updateActions hook are installed.
        if (tableMetadata.isDb()) {
            recordSetContext.setEditable(false);
        } else {
            recordSetContext.setActions(createActions());
            recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
            recordSetContext.setActionsUpdater(this::updateActions);
        }
        // Attaches picker handlers when createSelectableView ran before the metadata arrived.
        if (this.selectableView != null) {
            selectableView.initSelectionChangeHandlers(recordSetControl);
        }
        recordSetControl.setView(gridRecordSetView);
        // Selects the id stored in the context, which createSelectableView may have set earlier;
        // it may also be null.
        recordSetControl.selectById(context.getActiveId());
        container.setCenterWidget(gridRecordSetView);
    }

    /**
     * In DB mode, pages are served from the in-memory records list; offset + count must not exceed
     * its size, since subList requires that. For example, offset 20 with count 10 returns records
     * 20 to 29.
     */
    protected StimateBufferedLoader createSBLoader(boolean isDb) {
        StimateBufferedLoader sbl = null;
        if (isDb) {
            sbl = new StimateBufferedLoader() {
                @Override
                public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
                    callback.onSuccess(records.subList(offset, offset + count));
                }

                // Results follow the list's order, not the order of the requested ids; the scan
                // stops as soon as it has found as many records as ids were requested.
                @Override
                public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
                    List<Record> records = new ArrayList<>();
                    for (Record r : DepartmentsView.this.records) {
                        if (!recordsId.contains(r.getRecordId())) continue;
                        records.add(r);
                        if (recordsId.size() == records.size()) break;
                    }
                    callback.onSuccess(records);
                }
            };
        }
        return sbl;
    }

    /**
     * Menu order: restore, hide, favorites, separator, then create, createChild, delete, save and
     * rejectChanges. The favorites item is a plain check item wired to doFavoritesAction.
     */
    private AbiMenu createMenu(ActionsList actions) {
        AbiMenu menu = new AbiMenu();
        actions.get(RESTORE_ACTION).addTo(menu);
        actions.get(HIDE_ACTION).addTo(menu);
        favoritesCheckMenuItem = new CheckMenuItem("Избранное");
        menu.add(favoritesCheckMenuItem);
        favoritesCheckMenuItem.addSelectionHandler(event -> doFavoritesAction());
        menu.add(new SeparatorMenuItem());
        actions.get("create").addTo(menu);
        actions.get("createChild").addTo(menu);
        actions.get("delete").addTo(menu);
        actions.get("save").addTo(menu);
        actions.get("rejectChanges").addTo(menu);
        return menu;
    }

    /**
     * Example: a saved record with a $CfgID and no '-' in its id, with no pending edits, enables
     * restore, hide, favorites, create, createChild and, if deletion is allowed, delete; save and
     * reject stay disabled. A non-editable context disables every action.
     */
    private void updateActions(ActionsList actions) {
        if (recordSetContext.isEditable()) {
            Record active = recordSetControl.getSelectedItem();
            boolean notNull = active != null;
            boolean modified = recordSetControl.hasModifiedOrNewRecord();
            boolean canRestore = notNull && !Strings.isNullOrEmpty(active.getRecordId()) && !active.getRecordId().contains("-") && !Strings.isNullOrEmpty(active.getText("$CfgID"));
            boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
            boolean canCreateChild = notNull && DepartmentsView.this.canCreateChild(active);
            actions.get(RESTORE_ACTION).setEnabled(canRestore);
            // Hide and favorites need a selected record and no pending edits; favorites is also
            // disabled for virtual entries.
            actions.get(HIDE_ACTION).setEnabled(notNull && !modified);
            if(notNull){
              boolean canChangeFavorites = getFavoriteKind(active) != FavoriteKind.VIRTUAL;
              favoritesCheckMenuItem.setEnabled(notNull && !modified && canChangeFavorites);
              favoritesCheckMenuItem.setChecked(getFavoriteKind(active) !=FavoriteKind.EMPTY);
            }else{
                favoritesCheckMenuItem.setEnabled(false);
                favoritesCheckMenuItem.setChecked(false);
            }
            // Any pending edit disables create, createChild and delete and enables save and
            // reject, which also need a selected record.
            actions.get("create").setEnabled(!modified);
            actions.get("createChild").setEnabled(!modified && canCreateChild);
            actions.get("delete").setEnabled(!modified && canDelete);
            actions.get("save").setEnabled(modified && notNull);
            actions.get("rejectChanges").setEnabled(modified && notNull);
            // The hint offers to open the classifier when the selected record is hidden, otherwise
            // to hide it.
            actions.get(HIDE_ACTION).setHint(notNull && active.isHidden() ? "Открыть классификатор" : "Скрыть классификатор");
        } else {
            actions.disable();
        }
    }
}
