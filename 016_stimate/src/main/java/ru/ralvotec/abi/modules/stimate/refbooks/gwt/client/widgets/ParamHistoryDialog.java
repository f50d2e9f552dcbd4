/*
 * Shows a parameter's history as dated values in a two-column editable grid, and lets the user
 * add, edit, delete and save rows before sending the whole list back to the server on OK.
 * setContexValue stores the cell context and current value, then calls loadData, which fetches the
 * rows and renumbers their ids. Edits flow through the two value providers into ParamHistory
 * objects held in the shared TreeStore. At most one unsaved row is tracked in newParamHistory, and
 * the context menu and the hotkeys both route into the same create, delete, cancel and save
 * methods. Pressing OK calls saveData, and the OK handling of the superclass runs only after the
 * server replies, by which time recordValue holds the value built from the response.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.ConfirmMessageBox;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamHistory;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.AlignType;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateGridKeyNav;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordValueGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.StimatePropertyGridCell;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Окно просмотра истории изменения параметров
 */
public class ParamHistoryDialog extends CustomStimateFieldDialog {

    private AbiGrid<ParamHistory> grid;
    /**
     * Keyed by the ParamHistory id, so ids must be unique within the store: loadData assigns
     * "1".."n" and createParamHistory uses the current date's text.
     */
    private TreeStore<ParamHistory> store;
    private MenuItem createMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem cancelMenuItem;
    private MenuItem saveMenuItem;
    /**
     * Created lazily and shared by all four menu items; getSelectionHandler tells them apart by
     * identity.
     */
    private SelectionHandler<MenuItem> selectionHandler;
    private final String module;
    /**
     * The one row added but not yet saved through saveParamHistory, or null when none is pending;
     * it is cleared by cancelParamHistory and by a successful saveParamHistory.
     */
    private ParamHistory newParamHistory;
    /**
     * Returned by getSelection. It is set by setContexValue and replaced in saveData by the
     * server's ObjRef (or "0" when absent) and Value.
     */
    private RecordValue recordValue = null;
    private StimateFieldMetadata metadata;
    private Cell.Context cellContext;
    /**
     * Optional. When non-null, it receives each GetParamHistory and SetParamHistory request, and
     * the request it returns is the one sent. The SetParamObjectText request in saveParamHistory
     * is not passed through it.
     */
    private Function<RpcRequest, RpcRequest> requestTuner;

    /**
     * Builds the grid once. metadata is dereferenced at once for the heading, and it also drives
     * the value column's cell and editor.
     */
    public ParamHistoryDialog(final String module, Function<RpcRequest, RpcRequest> requestTuner, final StimateFieldMetadata metadata) {

        this.metadata = metadata;
        this.module = module;
        this.requestTuner = requestTuner;
        setWidth(350);
        setHeight(400);
        setHeadingText(metadata.getHeader());
        setClosable(false);

        add(createGrid());

        addBeforeShowHandler(e -> {
            clearSizeCache();
        });
    }

    @Override
    public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
        this.cellContext = cellContext;
        this.recordValue = cellValue;
        loadData();
    }

    @Override
    protected RecordValue getSelection() {
        return recordValue;
    }

    @Override
    protected void onButtonPressed(final TextButton textButton) {
        if (textButton == getButton(Dialog.PredefinedButton.OK)) {
            saveData(new ClientAsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    ParamHistoryDialog.super.onButtonPressed(textButton);
                }
            });
        } else {
            super.onButtonPressed(textButton);
        }
    }

    private void cancelParamHistory() {
        // Uncommitted field edits are rolled back first. The pending row was added with store.add,
        // so it is removed explicitly and then forgotten.
        store.rejectChanges();
        if (newParamHistory!=null) {
            store.remove(newParamHistory);
        }
        newParamHistory = null;
    }

    /**
     * Builds the date and value columns over store and wires selection, inline editing, the
     * context menu and hotkeys. Column index 1 is the value column, which createParamHistory
     * relies on when it starts editing.
     */
    private AbiGrid<ParamHistory> createGrid() {
        store = new TreeStore<>(item -> item.getId());

        List<ColumnConfig<ParamHistory, ?>> columns = new ArrayList<>();

        // The date column edits the row's date string with a date picker, using metadata built
        // here rather than the caller's metadata.
        ColumnConfig<ParamHistory, RecordValue> usedDateColumnConfig = new ColumnConfig<>(new ParamHistoryUsedDateProvider());
        usedDateColumnConfig.setHeader("Дата");
        usedDateColumnConfig.setMenuDisabled(true);
        usedDateColumnConfig.setSortable(false);
        StimateFieldMetadata usedDateMetadata = new StimateFieldMetadataBuilder()
            .id("usedDate")
            .fieldName("usedDate")
            .dataType(4)
            .editable(true)
            .editStyle(EditStyle.datePicker)
            .valueAlign(AlignType.LEFT)
            .asParamMetadata();
        usedDateColumnConfig.setCell(new StimatePropertyGridCell(usedDateMetadata));
        columns.add(usedDateColumnConfig);

        ColumnConfig<ParamHistory, RecordValue> valueColumnConfig = new ColumnConfig<>(new ParamHistoryValueProvider());
        valueColumnConfig.setHeader("Значение");
        valueColumnConfig.setMenuDisabled(true);
        valueColumnConfig.setSortable(false);
        // The value column renders with the caller's metadata. Its colour is suppressed, and its
        // cell state comes from the row's objRef.
        valueColumnConfig.setCell(new RecordValueGridCell<StimateFieldMetadata, ParamHistory>(metadata) {
            @Override
            public String getColor(Cell.Context context, ParamHistory model, RecordValue value, StimateFieldMetadata metadata) {
                return null;
            }

            @Override
            public Integer getState(Cell.Context context, ParamHistory model, StimateFieldMetadata metadata) {
                // objRef holds a number as text, such as the ordinal written by
                // onStateValueChangedEvent. A null or empty objRef, as on a freshly created row,
                // gives no state.
                if ((model!=null)&&(!Strings.isNullOrEmpty(model.getObjRef()))) {
                    return Integer.parseInt(model.getObjRef());
                }
                return null;
            }
        });

        columns.add(valueColumnConfig);

        grid = new AbiGrid<>(store, new ColumnModel<>(columns));
        grid.setSelectionModel(new AbiCellSelectionModel<>());
        getGridSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        // The work is deferred so that it sees the settled selection. Moving to any row other than
        // the pending new one cancels that row, which also rejects its edits; otherwise pending
        // edits are committed on each selection change.
        getGridSelectionModel().addSelectionHandler(event -> {
            Scheduler.get().scheduleDeferred(() -> {
                if ((newParamHistory!=null)&&(!newParamHistory.equals(event.getSelectedItem()))) {
                    cancelParamHistory();
                }
                if (!store.getModifiedRecords().isEmpty()){
                    store.commitChanges();
                }
            });
        });
        creteGridMenu();
        // Focus returns to the cell that was being edited, so keyboard navigation continues from
        // it. activeCell is captured before super.cancelEditing runs.
        grid.setGridEditing(new AbiGridInlineEditing<ParamHistory>(grid) {
            @Override
            public void cancelEditing() {
                Grid.GridCell lastActiveCell = activeCell;
                super.cancelEditing();
                if (lastActiveCell != null) {
                    ParamHistoryDialog.this.grid.getView().focusCell(lastActiveCell.getRow(), lastActiveCell.getCol(), true);
                }
            }
        });
        // State changes raised inside the grid and those raised by the value editor both end up in
        // onStateValueChangedEvent.
        grid.addHandler(this::onStateValueChangedEvent, StateValueChangedEvent.TYPE);
        grid.getView().setAutoFill(true);
        grid.getView().setForceFit(true);
        grid.getView().setSortingEnabled(false);

        //   редактирование в StimateField
        StimateField valueField = new StimateField(metadata);
        valueField.getCell().addStateValueChangedEventHandler(this::onStateValueChangedEvent);
        // Each column gets its own StimateField. The date editor reuses usedDateMetadata so that
        // it matches the date cell's datePicker style.
        grid.getGridEditing().addEditor(valueColumnConfig, valueField);
        grid.getGridEditing().addEditor(usedDateColumnConfig, new StimateField(usedDateMetadata));

        grid.ensureDebugId("paramHistoryGrid");
        // Hotkeys map onto the same operations as the context menu items.
        new StimateGridKeyNav(grid, new StimateGridKeyNav.StimateGridHotkeyAction() {
            @Override
            public void cancelAction() {
                cancelParamHistory();
            }

            @Override
            public void createAction() {
                // Creation is delayed by 300 ms. Returning false makes the scheduled command run
                // once, not repeat.
                Scheduler.get().scheduleFixedDelay(() -> {
                    createParamHistory();
                    return false;
                }, 300);
            }

            @Override
            public void deleteAction() {
                deleteParamHistory();
            }

            @Override
            public void saveAction() {
                saveParamHistory();
            }
        });
        return grid;
    }

    /**
     * Only one unsaved row is tracked; calling this again while one is pending does nothing.
     */
    private void createParamHistory() {
        if (newParamHistory != null) {
            return;
        }
        newParamHistory = new ParamHistory();
        // The id only has to be unique among store keys. Date.toString text never looks like the
        // numeric ids that loadData assigns.
        newParamHistory.setId(new Date().toString());
        newParamHistory.setEditVal("");
        // An empty objRef makes getState return null for this row until a value is chosen.
        newParamHistory.setObjRef("");
        newParamHistory.setText("");
        // The date defaults to today in DATE_TEXT_FORMAT, which is the same text form the date
        // column reads and writes.
        newParamHistory.setDate(StimateFormats.DATE_TEXT_FORMAT.format(new Date()));
        store.add(newParamHistory);
        // Selecting and editing are deferred until after the store add has been handled. Column 1
        // is the value column, so the editor opens on the value.
        Scheduler.get().scheduleDeferred(() -> {
            int row = store.indexOf(newParamHistory);
            getGridSelectionModel().selectCell(row, 1);
            grid.getGridEditing().startEditing(new Grid.GridCell(row, 1));
        });
    }

    private void creteGridMenu() {
        createMenuItem = new MenuItem("Создать", getSelectionHandler());
        createMenuItem.setIcon(DefaultResources.INSTANCE.newDocument());

        saveMenuItem = new MenuItem("Сохранить", getSelectionHandler());
        saveMenuItem.setIcon(DefaultResources.INSTANCE.iconSave());

        deleteMenuItem = new MenuItem("Удалить", getSelectionHandler());
        deleteMenuItem.setIcon(DefaultResources.INSTANCE.remove());

        cancelMenuItem = new MenuItem("Отменить", getSelectionHandler());
        cancelMenuItem.setIcon(DefaultResources.INSTANCE.iconCancel());

        AbiMenu menu = new AbiMenu();
        menu.add(createMenuItem);
        menu.add(deleteMenuItem);
        menu.add(saveMenuItem);
        menu.add(cancelMenuItem);

        // Before each show, the menu switches between two modes. With a pending new row or any
        // uncommitted edits, only Save and Cancel are shown; otherwise only Create and Delete are
        // shown, and Delete is enabled only while a row is selected.
        menu.addBeforeShowHandler(event -> {
            boolean isNewParamHistory = newParamHistory != null || !grid.getTreeStore().getModifiedRecords().isEmpty();
            createMenuItem.setVisible(!isNewParamHistory);
            deleteMenuItem.setVisible(!isNewParamHistory);
            saveMenuItem.setVisible(isNewParamHistory);
            cancelMenuItem.setVisible(isNewParamHistory);

            deleteMenuItem.setEnabled(grid.getSelectionModel().getSelectedItem()!= null);
        });
        grid.setContextMenu(menu);
    }

    private void deleteParamHistory() {
        // Removal happens only in the local store, after the user answers Yes; Esc closes the box
        // without deleting. The server sees the change only when OK runs saveData, which sends the
        // rows that remain.
        final ParamHistory selected = getGridSelectionModel().getSelectedItem();
        if (selected != null) {
            ConfirmMessageBox dialog = new ConfirmMessageBox("Подтверждение", "Удалить выбранную запись?");
            dialog.setOnEsc(true);
            dialog.addDialogHideHandler(event -> {
                if (event.getHideButton() == Dialog.PredefinedButton.YES) {
                    store.remove(selected);
                }
            });
            dialog.show();
        }
    }

    private AbiCellSelectionModel<ParamHistory> getGridSelectionModel() {
        // The cast holds because createGrid installs an AbiCellSelectionModel before any caller
        // reaches this.
        return (AbiCellSelectionModel<ParamHistory>) grid.getSelectionModel();
    }

    private SelectionHandler<MenuItem> getSelectionHandler() {
        // A single handler instance serves every menu item, and the identity comparisons below
        // decide which action runs.
        if (selectionHandler==null) {
            selectionHandler = (SelectionEvent<MenuItem> event) -> {
                MenuItem selectedItem = event.getSelectedItem();
                if (createMenuItem == selectedItem) {
                    createParamHistory();
                } else if (deleteMenuItem == selectedItem) {
                    deleteParamHistory();
                } else if (cancelMenuItem == selectedItem) {
                    cancelParamHistory();
                } else if (saveMenuItem == selectedItem) {
                    saveParamHistory();
                }
            };
        }
        return selectionHandler;
    }

    private void loadData() {
        // The dialog is masked, GetParamHistory is requested, and on success the store content is
        // replaced. Rows are given ids by position because the store is keyed by id; for example,
        // three rows become "1", "2" and "3".
        Mask.mask(this, "Загрузка...");
        RpcRequest request = new RpcRequest(module, "GetParamHistory");
        if (requestTuner!=null) {
            request = requestTuner.apply(request);
        }
        StimateCommonRpc.Async.getParamHistory(request, new ClientAsyncCallback<ParamHistory[]>(this) {
            @Override
            protected void success(ParamHistory[] result) {
                store.clear();
                for (int i=0; i<result.length;i++) {
                    result[i].setId(String.valueOf(i+1));
                }
                store.add(Arrays.asList(result));
                Mask.forceUnmask(ParamHistoryDialog.this);
            }
        });
    }


    private void onStateValueChangedEvent(ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent event){
        // The new state is stored as its ordinal text in the row's objRef, so a state with ordinal
        // 2 stores "2", which getState later parses back. The store update then refreshes the row.
        if (event.getModel()!=null) {
            ParamHistory ph = (ParamHistory) event.getModel();
            ph.setObjRef(String.valueOf(event.getNewState().ordinal()));
            grid.getTreeStore().update(ph);
        }
    }

    /**
     * Commits pending edits, then sends every row in the store as a map holding Date and, unless
     * it is null or "0", ObjRef; row text is not sent. For example, rows with objRef "3" and "0"
     * give [{Date, ObjRef=3}, {Date}].
     */
    private void saveData(final AsyncCallback<Void> callback){
        if (!store.getModifiedRecords().isEmpty()){
            store.commitChanges();
        }
        Mask.mask(this, "Сохранение...");
        RpcRequest request = new RpcRequest(module, "SetParamHistory");
        if (requestTuner!=null) {
            request = requestTuner.apply(request);
        }

        List<RpcMap> list = new ArrayList<>(0);
        for (ParamHistory ph : store.getAll()) {
            RpcMap map = new RpcMap();
            map.put("Date", ph.getDate());
            String oRef = ph.getObjRef();
            if ((oRef!=null)&&(!"0".equals(oRef))) {
                map.put("ObjRef", oRef);
            }
            list.add(map);
        }
        request.addParameter("content", list);
        StimateCommonRpc.Async.sendCommandReturnStimateIntermediateResponseParameter(request, null, new BaseAsyncCallback<StimateIntermediateResponseParameter>(this) {
            @Override
            protected void success(StimateIntermediateResponseParameter result) {
                // A reply without ObjRef yields the id "0", the same value that the request side
                // leaves out.
                recordValue = new RecordValue(result.asMap().containsKey("ObjRef") ? result.asString("ObjRef") : "0", result.asString("Value"));
                callback.onSuccess(null);
            }
        });


    }

    /**
     * Acts on the new row when one exists, otherwise on the selected row. With neither present,
     * nothing is sent.
     */
    private void saveParamHistory() {
        // Edits are committed first, so the objRef and text read below are the edited values.
        store.commitChanges();
        final ParamHistory selected = newParamHistory!=null?newParamHistory:grid.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }

        Mask.mask(grid, "Сохранение...");
        // Sends one SetParamObjectText command to the programs module with the field's data type
        // and the row's objRef and text, masking the grid meanwhile.
        StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{new RpcRequest("programs", "SetParamObjectText")
                .addParameter("ObjType", metadata.getDataType())
                .addParameter("ObjRef", selected.getObjRef())
                .addParameter("Text", selected.getText())},
                null,
                new ClientAsyncCallback<HashMap<String, String>>(grid) {
                    @Override
                    protected void success(HashMap<String, String> result) {
                        // For list-type fields, when the reply has no ObjRef or its ObjRef equals
                        // its Text, the Text is read as an index into the metadata values. For
                        // example, Text "2" with at least three values stores objRef "2" and shows
                        // the text of values[2]; a non-number or out-of-range index keeps Text
                        // itself as the shown text.
                        if (StimateFieldMetadataUtils.isListType(metadata)&&((!result.containsKey("ObjRef"))||(Objects.equal(result.get("Text"), result.get("ObjRef"))))){
                            selected.setObjRef(result.get("Text"));
                            int index = Util.parseInt(result.get("Text"), -1);
                            if ((index>=0)&&(!Lists.isNullOrEmpty(metadata.getValues())&&(metadata.getValues().length>index))) {
                                selected.setText(metadata.getValues()[index].getText());
                            } else {
                                selected.setText(result.get("Text"));
                            }

                        } else {
                            // Otherwise both objRef and text are taken from the reply as given.
                            selected.setObjRef(result.get("ObjRef"));
                            selected.setText(result.get("Text"));
                        }
                        // The update refreshes the row. Clearing newParamHistory ends the
                        // pending-row mode, so the menu offers Create and Delete again.
                        grid.getStore().update(selected);
                        newParamHistory = null;
                    }
                });
    }


    /**
     * Presents a row as a RecordValue whose id is the objRef and whose text is the row text.
     */
    private static class ParamHistoryValueProvider implements ValueProvider<ParamHistory, RecordValue> {

        @Override
        public String getPath() {
            return "value";
        }

        @Override
        public RecordValue getValue(ParamHistory object) {
            return new RecordValue(object.getObjRef(), object.getText());
        }

        @Override
        public void setValue(ParamHistory ph, RecordValue value) {
            // A null or empty id keeps the existing objRef, while the text is overwritten every
            // time.
            if (!Strings.isNullOrEmpty(value.getId())){
                ph.setObjRef(value.getId());
            }
            ph.setText(value.getText());
        }

    }

    /**
     * The date column carries no id; only the text part is read and written, as the row's date
     * string.
     */
    private static class ParamHistoryUsedDateProvider implements ValueProvider<ParamHistory, RecordValue> {

        @Override
        public String getPath() {
            return "usedDate";
        }

        @Override
        public RecordValue getValue(ParamHistory object) {
            return new RecordValue(null, object.getDate());
        }

        @Override
        public void setValue(ParamHistory object, RecordValue value) {
            object.setDate(value.getText());
        }

    }
}
