/*
 * Shows a modal dialog in which the user edits an ordered list of row-grouping settings: which
 * groupable column to group by, an extra attribute for it, and an ascending or descending
 * direction. Incoming GroupRowConfig objects become Record rows in the local records list, which
 * is the only data source for a grid; a custom buffered loader serves slices of that list to the
 * grid view. Toolbar buttons add, reorder or clear rows by changing records directly and then
 * calling refreshData, which renumbers the rows and reloads the grid. Grid edits are committed at
 * once through the view handler. Once the dialog closes, the caller reads isHasChanges and
 * getNewGroupRowConfigs, which turns the rows back into configs in list order.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.RecordValueArrayMapperUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.GroupRowConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToStateConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.common.shared.util.EnumUtils;

public class RowGroupingSettingsDialog extends Dialog {
    private static final String POSITION = "position";
    private static final String ATTRIBUTE = "attribute";
    private static final String DIRECTION = "direction";
    private static final String COLUMN_NAME = "columnName";
    /**
     * The order matches the RecordValue arrays built in prepareData and by the add button (column,
     * position, attribute, direction), so these names line up with the stored values.
     */
    private static final String[] FIELDS = {COLUMN_NAME, POSITION, ATTRIBUTE, DIRECTION};
    private final List<GroupRowConfig> groupRowConfigs;
    /**
     * Only columns whose metadata allows grouping are kept, keyed by id. prepareResult and the
     * attribute lookup resolve a row's chosen column through this map.
     */
    private final Map<String, ColumnMetadata> columnMap = new HashMap<>(0);
    /**
     * Id and header pairs for the same groupable columns, offered as the choices in the
     * column-name combo box.
     */
    private final List<RecordValue> columnsList = new ArrayList<>(0);
    /**
     * Backing list for the grid; its order is the grouping order returned to the caller, and
     * refreshData keeps each record's index equal to its position.
     */
    private final List<Record> records = new ArrayList<>(0);
    private final HorizontalLayoutContainer container = new HorizontalLayoutContainer();
    private GridRecordSetView2 gridView;
    private TextButton clearButton;
    private TextButton moveDownButton;
    private TextButton moveUpButton;
    private TextButton addButton;
    /**
     * Set by any store update or toolbar action and never cleared, so it stays true for the life
     * of the dialog.
     */
    private boolean hasChanges = false;
    private StimateBufferedLoader stimateLoader;
    private RecordSetContext<SimpleTableMetadata> recordSetContext;


    /**
     * The OK button starts disabled and is enabled only after a change. The toolbar must be built
     * before createGridView and checkButtons run, because checkButtons reads the buttons and the
     * recordSetContext that createGridView assigns.
     */
    public RowGroupingSettingsDialog(List<GroupRowConfig> groupRowConfigs, ColumnMetadata[] columnMetadatas) {
        super();
        setModal(true);
        setHeadingText("Настройка группировки");
        setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
        setEnabledOkButton(false);
        setHideOnButtonClick(true);
        setSize("550px", "400px");
        // Columns that cannot be grouped are left out of both the map and the combo choices, so
        // the user can never pick them.
        for (ColumnMetadata cm : columnMetadatas) {
            if (cm.isCanGroup()) {
                columnMap.put(cm.getId(), cm);
                columnsList.add(new RecordValue(cm.getId(), cm.getHeader()));
            }
        }
        this.groupRowConfigs = groupRowConfigs;


        container.add(createToolBar(), new HorizontalLayoutContainer.HorizontalLayoutData(20, 1));
        gridView = createGridView();
        // Any update reaching the grid's store, including committed cell edits, counts as a change
        // and enables OK.
        gridView.getGrid().getStore().addStoreUpdateHandler(e -> {
            hasChanges = true;
            setEnabledOkButton(true);
        });
        container.add(gridView.asWidget(), new HorizontalLayoutContainer.HorizontalLayoutData(1, 1));
        setWidget(container);
        checkButtons();
    }


    /**
     * Builds a new list from the current rows on every call; the list passed to the constructor is
     * left untouched.
     */
    public List<GroupRowConfig> getNewGroupRowConfigs() {
        return prepareResult();
    }

    public boolean isHasChanges() {
        return hasChanges;
    }

    /**
     * With 3 rows and the last one active (index 2), move-down is disabled; with the first one
     * active (index 0), move-up is disabled. With no active record both move buttons are off, and
     * clear is enabled only while at least one row exists.
     */
    private void checkButtons() {
        Record selectedRecord = recordSetContext.getActiveRecord();
        boolean notNull = selectedRecord != null;
        moveDownButton.setEnabled(notNull && records.indexOf(selectedRecord) != (records.size() - 1));
        moveUpButton.setEnabled(notNull && records.indexOf(selectedRecord) != 0);
        clearButton.setEnabled(records.size() > 0);
    }


    /**
     * Every toolbar button shares one select handler, which tells them apart by comparing the
     * event source with the stored button fields.
     */
    private TextButton createButton(String caption, String toolTip) {
        TextButton b = new TextButton(caption, this::onButtonSelected);
        b.setToolTip(toolTip);
        return b;
    }


    private GridRecordSetView2 createGridView() {
        // The lambda passed to the loader builds each record's key string from its index. The
        // loader never calls a server; both load overloads read the in-memory records list.
        stimateLoader = new StimateBufferedLoader(r -> String.valueOf(r.getIndex())) {
            @Override
            public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
                // With no rows, the grid gets an empty page, so subList is never called on an
                // empty list.
                if (RowGroupingSettingsDialog.this.records.size() == 0) {
                    callback.onSuccess(Collections.emptyList());
                    return;
                }
                int start = offset;
                // The end is clamped to the list size: with 5 rows, offset 0 and count 50 give the
                // slice 0..5. An offset past the end, such as 10, makes start greater than end and
                // reports a failure instead.
                int end = Math.min(RowGroupingSettingsDialog.this.records.size(), (offset + count));
                if (start > end) {
                    callback.onFailure(new Throwable("Ошибка обработки записей."));
                } else {
                    List<Record> loadedRecords = RowGroupingSettingsDialog.this.records.subList(start, end);
                    // The position value is refreshed from the index of every record, not only
                    // those in the requested slice, so the "№" column stays consistent after
                    // reordering.
                    for (Record r : RowGroupingSettingsDialog.this.records) {
                        r.set(POSITION, new RecordValue(null, String.valueOf(r.getIndex())));
                    }
                    RecordUtils.setAttributes(loadedRecords.toArray(new Record[0]), FIELDS);
                    callback.onSuccess(loadedRecords);
                }
            }

            @Override
            public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
                List<Record> loadedRecords = new ArrayList<>(0);
                for (Record r : RowGroupingSettingsDialog.this.records)
                    if (recordsId.contains(r.getRecordId())) {
                        loadedRecords.add(r);
                        r.setIndex(RowGroupingSettingsDialog.this.records.indexOf(r));
                        r.set(POSITION, new RecordValue(null, String.valueOf(r.getIndex())));
                    }
                callback.onSuccess(loadedRecords);

            }
        };
        // The rows must exist before init, because the loader is told the row count up front.
        prepareData();
        stimateLoader.init(records.size());
        recordSetContext = new RecordSetContext((BaseTableMetadata) prepareMetadata());
        GridRecordSetView2 gridView = new GridRecordSetView2(stimateLoader, recordSetContext, prepareColumnFactory());

        gridView.setIconsColumnVisible(false);
        gridView.addHandlers(createRecordSetViewHandler());
        return gridView;
    }

    /**
     * One object handles record changes, selection changes and state-box changes, which the
     * combined ViewHandler interface allows.
     */
    private RecordSetView2.RecordSetViewHandler createRecordSetViewHandler() {
        return new ViewHandler() {
            @Override
            public void onRecordChange(StoreRecordChangeEvent<Record> e) {

                // changing the column resets the selected attribute
                if (e.getProperty().getPath().equals(COLUMN_NAME))
                    e.getRecord().addChange(new RecordValueValueProvider(ATTRIBUTE, ATTRIBUTE), null);
                // Each edit is committed to the store at once rather than kept pending, so record
                // values are current when prepareResult reads them.
                e.getSource().commitChanges();

            }

            @Override
            public void onSelectionChanged(SelectionChangedEvent<Record> event) {
                // The context's active record is what the move buttons act on, so it is synced
                // before checkButtons re-evaluates them.
                recordSetContext.setActiveRecord(gridView.getSelectedItem());
                recordSetContext.setSelectedRecords(gridView.getSelectedItems());
                checkButtons();
            }

            @Override
            public void onStateValueChangedEvent(StateValueChangedEvent event) {
                // The new state is written under the metadata's check field if one is set,
                // otherwise under its field name, after conversion by RecordValueToStateConverter.
                // This is how the direction state box reaches the record.
                gridView.getGrid().getStore().getRecord(event.getModel())
                        .addChange(new RecordValueValueProvider(Strings.isNullOrEmpty(event
                                        .getMetadata().getCheckField()) ? event
                                        .getMetadata().getFieldName() : event.getMetadata().getCheckField(),
                                event.getMetadata().getId()),
                                RecordValueToStateConverter.getInstance().convertFieldValue(event.getNewState()));
            }
        };
    }

    private Widget createToolBar() {
        VBoxLayoutContainer toolbar = new VBoxLayoutContainer(VBoxLayoutContainer.VBoxLayoutAlign.LEFT);
        toolbar.add(addButton = createButton("+", "Добавить"), new BoxLayoutContainer.BoxLayoutData());
        toolbar.add(moveUpButton = createButton("/\\", "Передвинуть вверх"), new BoxLayoutContainer.BoxLayoutData());
        toolbar.add(moveDownButton = createButton("\\/", "Передвинуть вниз"), new BoxLayoutContainer.BoxLayoutData());
        toolbar.add(clearButton = createButton("X", "Удалить все настройки группировки"), new BoxLayoutContainer.BoxLayoutData());
        return toolbar;
    }

    /**
     * The row count is captured before any change; the add branch uses it as the new row's
     * position and index, and the move-down check uses it as the list size.
     */
    private void onButtonSelected(SelectEvent event) {
        Object source = event.getSource();
        int rCount = records.size();
        if (source == addButton) {
            Record nr = new Record();
            // A new row has no column or attribute, and its direction is the UpArrow ordinal,
            // which prepareResult reads as ascending. With 2 existing rows it gets position "2"
            // and index 2.
            nr.setData(new RecordValue[]{
                    new RecordValue(),
                    new RecordValue(null, String.valueOf(rCount)),
                    new RecordValue(),
                    new RecordValue(null, String.valueOf(StateBoxState.UpArrow.ordinal()))
            });
            nr.setIndex(rCount);
            records.add(nr);
            // The new row becomes active and selected, so the move buttons can act on it straight
            // away.
            recordSetContext.setActiveRecord(nr);
            recordSetContext.setSelectedRecords(Collections.singletonList(nr));
            refreshData();
        } else if (source == moveUpButton) {
            Record selectedRecord = recordSetContext.getActiveRecord();
            // Moving up removes the row and reinserts it one place earlier, so a row at index 2
            // ends at index 1; the first row is left in place.
            if (records.indexOf(selectedRecord) != 0) {
                int index = records.indexOf(selectedRecord);
                records.remove(index);
                records.add(index - 1, selectedRecord);
                refreshData();
            }
        } else if (source == moveDownButton) {
            Record selectedRecord = recordSetContext.getActiveRecord();
            // This mirrors move-up: a row at index 1 of 3 moves to index 2, and the last row stays
            // where it is.
            if (records.indexOf(selectedRecord) != (rCount - 1)) {
                int index = records.indexOf(selectedRecord);
                records.remove(index);
                records.add(index + 1, selectedRecord);
                refreshData();
            }
        } else if (source == clearButton) {
            records.clear();
            // Clearing the active record makes checkButtons disable both move buttons after the
            // refresh.
            recordSetContext.setActiveRecord(null);
            refreshData();
        }
    }


    private RecordSetGridColumnConfigsFactory prepareColumnFactory() {
        return new RecordSetGridColumnConfigsFactory() {
            // Only the attribute column gets a custom values proxy; the other fields keep whatever
            // the base factory sets up.
            public RecordSetField createField(final ColumnMetadata columnMetadata) {
                RecordSetField field = super.createField(columnMetadata);
                final String fieldName = field.getCell().getMetadata().getFieldName();
                if (fieldName.equals(ATTRIBUTE)) {
                    field.setValuesRpcProxy(new RecordValuesRpcProxy() {
                        @Override
                        protected void doLoad(RecordSetPageInfo pageInfo, String query,
                                              final AsyncCallback<RecordValue[]> callback) {
                            RpcRequest request = new RpcRequest("ABLUtils", "GetObjectParams");
                            // The attribute choices depend on the column picked in the same row,
                            // read by its id from columnMap. If no column is chosen, the combo
                            // gets an empty list.
                            ColumnMetadata cm = columnMap.get(field
                                    .getCell().getRecord().getId(COLUMN_NAME));
                            if (cm == null) {
                                callback.onSuccess(new RecordValue[0]);
                                return;
                            }
                            // Date and time columns use a fixed object type and module, while
                            // other columns use their own data type and the module from their
                            // editor configuration.
                            if (StimateFieldMetadataUtils.isDateType(cm) || StimateFieldMetadataUtils.isTimeType(cm)) {
                                request.addParameter("ObjType", 2400).addParameter("Module", "ablutils");
                            } else {
                                request.addParameter("ObjType", cm.getDataType()).addParameter("Module", cm.getEditor()
                                        .getEditorConfig().getModule());
                            }

                            StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Params"
                                    , new BaseAsyncCallback<RecordValue[]>() {
                                @Override
                                protected void failure(Throwable caught) {
                                    callback.onFailure(caught);
                                }

                                @Override
                                protected void success(RecordValue[] result) {
                                    // Keys are made unique in INC mode before the values reach the
                                    // combo box.
                                    RecordValueArrayMapperUtils.makeUniqueKeys(result, RecordValueArrayMapperUtils.KeyType.INC);
                                    callback.onSuccess(result);
                                }
                            });
                        }
                    });
                }
                return field;
            }
        };
    }

    /**
     * Builds one row per incoming config: position from its order, attribute as given, and
     * direction as the UpArrow ordinal when ascending, else DownArrow. The scratch list is reused,
     * which is safe because toArray copies its contents into a new array.
     */
    private void prepareData() {
        records.clear();
        int i = 0;
        List<RecordValue> data = new ArrayList<>();
        for (GroupRowConfig grc : groupRowConfigs) {
            data.clear();
            data.add(new RecordValue(grc.getColumnMetadata().getId(), grc.getColumnMetadata().getHeader()));
            data.add(new RecordValue(null, String.valueOf(i)));
            i++;
            data.add(new RecordValue(null, grc.getAttribute()));
            data.add(new RecordValue(null,
                    String.valueOf(grc.isAsc() ? StateBoxState.UpArrow.ordinal() : StateBoxState.DownArrow.ordinal())));
            Record record = new Record();
            record.setData(data.toArray(new RecordValue[0]));
            record.setIndex(i - 1);
            records.add(record);

        }
    }


    /**
     * Describes the four grid columns with the same ids as FIELDS. The column-name combo is
     * limited to the groupable choices in columnsList, and the direction state box is limited by a
     * bit vector to UpArrow and DownArrow.
     */
    private SimpleTableMetadata prepareMetadata() {
        GridMetadata gridMetadata = new GridMetadata();
        gridMetadata.setColumns(new ColumnMetadata[]{
                new StimateFieldMetadataBuilder()
                        .header("№")
                        .fieldName(POSITION)
                        .id(POSITION)
                        .width(35)
                        .dataType(2)
                        .editable(true)
                        .editStyle(EditStyle.spinner).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .header("Имя поля")
                        .fieldName(COLUMN_NAME)
                        .id(COLUMN_NAME)
                        .width(150)
                        .dataType(5)
                        .editable(true)
                        .editStyle(EditStyle.comboBox)
                        .values(columnsList.toArray(new RecordValue[0])).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .header("Дополнительные признаки")
                        .fieldName(ATTRIBUTE)
                        .id(ATTRIBUTE)
                        .width(180)
                        .dataType(1)
                        .editable(true)
                        .editStyle(EditStyle.comboBox).asColumnMetadata(),
                new StimateFieldMetadataBuilder()
                        .header("Направление")
                        .fieldName(DIRECTION)
                        .id(DIRECTION)
                        .width(100)
                        .dataType(4)
                        .editable(true)
                        .editStyle(EditStyle.inputNotAllowed, EditStyle.stateBox)
                        .multiCheckSet((int) EnumUtils.generateBitVector(StateBoxState.class
                                , StateBoxState.UpArrow, StateBoxState.DownArrow))
                        .asColumnMetadata()
        });
        SimpleTableMetadata tableMetadata = new SimpleTableMetadata();
        tableMetadata.setGrid(gridMetadata);
        tableMetadata.setFields(FIELDS);
        return tableMetadata;
    }

    /**
     * Rows with no chosen column are skipped, so a freshly added, unfilled row adds nothing. A row
     * is ascending exactly when its direction text parses to the UpArrow ordinal.
     */
    private List<GroupRowConfig> prepareResult() {
        List<GroupRowConfig> groupRowConfigs = new ArrayList<>(0);
        for (Record record : records) {
            String id = record.getId(COLUMN_NAME);
            if (id != null) {
                GroupRowConfig grc = new GroupRowConfig(columnMap.get(id));
                grc.setAsc(Objects.equal(Integer.valueOf(record.getText(DIRECTION)), StateBoxState.UpArrow.ordinal()));
                grc.setAttribute(record.getText(ATTRIBUTE));
                groupRowConfigs.add(grc);
            }
        }

        return groupRowConfigs;
    }

    /**
     * Each structural change renumbers the rows, resets the loader to the new count, reloads the
     * grid, marks the dialog changed and updates the buttons; skipping the renumbering would leave
     * stale positions and keys.
     */
    private void refreshData() {
        for (int i = 0; i < records.size(); i++)
            records.get(i).setIndex(i);
        stimateLoader.init(records.size());
        gridView.refresh();

        hasChanges = true;
        setEnabledOkButton(true);
        checkButtons();
    }

    private void setEnabledOkButton(boolean enabled) {
        getButton(PredefinedButton.OK).setEnabled(enabled);
    }


    /**
     * A single callback for code that opens this dialog.
     */
    public interface ExtendedRowGroupingSettingsDialogHandler {
        public void showRowGroupingSettingsDialog();
    }

    /**
     * Merges the view handler with the selection, state-change and record-change handler
     * interfaces, so one anonymous class can supply all of them through addHandlers.
     */
    private interface ViewHandler extends RecordSetView2.RecordSetViewHandler,
            SelectionChangedEvent.SelectionChangedHandler<Record>, StateValueChangedEvent.StateValueChangedEventHandler,
            StoreRecordChangeEvent.StoreRecordChangeHandler<Record> {
    }
}
