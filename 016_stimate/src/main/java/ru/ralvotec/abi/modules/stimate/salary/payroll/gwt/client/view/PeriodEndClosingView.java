/*
 * Shows a table of closing dates per organization for one range and object type, and lets the user
 * change the date for a row. load() asks the salary service for "GetRangeState", rebuilds the
 * shared records list, and re-initializes the buffered loader, which serves grid pages from that
 * list. Grid edits are stored as changes in recordSetContext. When an edit completes, a deferred
 * callSetDate applies the "Date" change, sends "SetCloseDate" through the caller passed in, and
 * reloads. Each record's index is its position in records, and the loader uses that index as the
 * record id.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;

public class PeriodEndClosingView extends CompositeLayout {

    /**
     * The position of each name here is the position of its value in every record's data array.
     * OrgTypeCls is loaded and sent back on save, but it has no grid column.
     */
    private static final String[] FIELDS = {"OrgTypeCls", "OrgName", "Date", "Doc", "Info"};

    private final String range;
    private final String objType;
    private final Date endMonthDate;
    private final VerticalLayoutContainer container = new VerticalLayoutContainer();
    private final Label titleLabel = new Label();
    private final RangesView.SetDateAsyncCaller setDateAsyncCaller;
    private RecordSetContext<SimpleTableMetadata> recordSetContext;
    private GridRecordSetView2 gridView;
    private StimateBufferedLoader stimateLoader;
    /**
     * Only cleared and refilled, never reassigned, so the loader's anonymous class always reads
     * the current rows.
     */
    private List<Record> records = new ArrayList<>(0);

    /**
     * gridView must exist before it is added to the container. load() comes last because it masks
     * gridView and initializes stimateLoader.
     */
    public PeriodEndClosingView(String objType, String range, Date endMonthDate, RangesView.SetDateAsyncCaller setDateCaller) {
        this.objType = objType;
        this.range = range;
        this.endMonthDate = endMonthDate;
        this.setDateAsyncCaller = setDateCaller;

        container.add(titleLabel, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        createGridView();
        container.add(gridView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        initWidget(container);
        load();
    }

    private void callSetDate(Record record) {
        // Nothing is sent if no "Date" change was recorded, for example when the
        // editor completes without a change. This relies on onRecordChange having put the change
        // under the "Date" tag.
        if (recordSetContext.getChanges().get("Date") == null) {
            return;
        }
        gridView.mask("Сохранение...");
        // Writes the edited value into the record, so getText("Date") below returns the new date
        // rather than the loaded one.
        recordSetContext.getChanges().get("Date").modify(record);

        RpcRequest request = new RpcRequest("salary", "SetCloseDate")
                .addParameter("Range", range)
                .addParameter("ObjType", objType)
                .addParameter("OrgTypeCls", record.getText("OrgTypeCls"))
                .addParameter("Date", record.getText("Date"));

        // The handler gets both the result and any error. In either case it unmasks and reloads,
        // and the reload clears pending changes and replaces the rows with the server's data.
        setDateAsyncCaller.callAsyncSetDate(request, new BaseAsyncCallback<Void>() {
            @Override
            protected void onAny(Void result, Throwable caught) {
                gridView.unmask();
                load();
            }
        });
    }

    /**
     * With the change map empty, the next callSetDate finds no "Date" entry and sends nothing.
     */
    private void clearUsavedChanges() {
        recordSetContext.setModifiedRecord(null);
        recordSetContext.getChanges().clear();
    }

    private void createGridView() {
        recordSetContext = new RecordSetContext<>(prepareMetadata());
        recordSetContext.setAutoSave(true);

        // Record ids are the record's index as text. No server paging happens here: every page is
        // cut from the records list already loaded.
        stimateLoader = new StimateBufferedLoader(t -> String.valueOf(t.getIndex())) {
            @Override
            public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
                // An empty list answers any offset with an empty page instead of failing.
                if (records.size() == 0) {
                    callback.onSuccess(Collections.emptyList());
                    return;
                }
                int start = offset;
                // For example, with 25 records, offset 20 and count 10 give end 25, a five-record
                // page. Offset 25 gives an empty page. Offset 30 gives end 25, start is greater
                // than end, and the request fails.
                int end = Math.min(records.size(), offset + count);
                if (start > end) {
                    callback.onFailure(new Throwable("Ошибка обработки записей."));
                    return;
                }
                // subList is a view over records, not a copy.
                final List<Record> loadedRecords = records.subList(start, end);
                RecordUtils.setAttributes(loadedRecords.toArray(new Record[0]), FIELDS);
                callback.onSuccess(loadedRecords);
            }

            @Override
            public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
                final List<Record> loadedRecords = new ArrayList<>();
                for (Record r : records) {
                    if (recordsId.contains(getRecordId(r))) {
                        loadedRecords.add(r);
                        r.setIndex(records.indexOf(r));
                    }
                }
                callback.onSuccess(loadedRecords);
            }
        };

        gridView = new GridRecordSetView2(stimateLoader, recordSetContext, new RecordSetGridColumnConfigsFactory() {
            @Override
            public RecordSetField createField(ColumnMetadata columnMetadata) {
                RecordSetField rsf;
                // Only the Date column gets a custom cell. Its date picker always opens on
                // endMonthDate, whatever the cell currently holds.
                if (Objects.equals("Date", columnMetadata.getFieldName())) {
                    rsf = new RecordSetField(new RecordSetFieldCell(columnMetadata) {
                        @Override
                        protected Date prepareValueForDatePicker(XElement parent, RecordValue value, boolean isTime) {
                            return endMonthDate;
                        }
                    }, columnMetadata);
                } else {
                    rsf = super.createField(columnMetadata);
                }
                return rsf;
            }
        });
        gridView.setIconsColumnVisible(false);

        gridView.addHandlers(new ViewHandler() {
            @Override
            public void onCompleteEdit(CompleteEditEvent event) {
                // Deferred so callSetDate runs after the current event returns instead of inside
                // it. It reads the change map that onRecordChange fills.
                Scheduler.get().scheduleDeferred(() -> callSetDate(recordSetContext.getActiveRecord()));
            }

            @Override
            public void onRecordChange(StoreRecordChangeEvent<Record> event) {
                Store<Record>.Record storeRecord = event.getRecord();
                // An empty change set means the edit returned to the loaded value, so any pending
                // change is dropped.
                if (storeRecord.getChanges().isEmpty()) {
                    clearUsavedChanges();
                } else {
                    final Record model = storeRecord.getModel();
                    recordSetContext.setModifiedRecord(model);
                    for (Store.Change<Record, ?> ch : storeRecord.getChanges()) {
                        // Keyed by change tag, which for the date column is "Date", the key
                        // callSetDate looks up. A later change with the same tag replaces the
                        // earlier one.
                        recordSetContext.getChanges().put((String) ch.getChangeTag(), (Store.PropertyChange) ch);
                    }
                }
            }

            @Override
            public void onSelectionChanged(SelectionChangedEvent<Record> event) {
                // Keeps the active record current; restoreSelect relies on its index after a
                // reload.
                recordSetContext.setActiveRecord(gridView.getSelectedItem());
                recordSetContext.setSelectedRecords(gridView.getSelectedItems());
            }
        });
    }

    /**
     * "All" = 1 asks for the full set in one call. Paging then happens only in the local loader.
     */
    private void load() {
        gridView.mask("Загрузка...");
        RpcRequest r = new RpcRequest("salary", "GetRangeState")
                .addParameter("ObjType", objType)
                .addParameter("Range", range)
                .addParameter("All", 1);
        StimateCommonRpc.Async.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[]{r}, null, new BaseAsyncCallback<StimateIntermediateResponseParameter>() {
            @Override
            protected void onAny(StimateIntermediateResponseParameter result, Throwable caught) {
                gridView.unmask();
                // Runs on every outcome. A failed request leaves the grid empty and forgets any
                // unsent edit.
                clearUsavedChanges();
                records.clear();
                if (result != null) {
                    updateTitle(result.asString("Title"));
                    // When a result is present, "Items" is read without a null check.
                    StimateIntermediateResponseParameter items = result.asMap().get("Items");
                    for (StimateIntermediateResponseParameter sirp : items.asList()) {
                        final Record r = new Record();
                        final RecordValue[] data = new RecordValue[FIELDS.length];
                        for (int i = 0; i < FIELDS.length; i++) {
                            // Each value is read by field name and stored at the same position as
                            // in FIELDS.
                            data[i] = new RecordValue(null, sirp.asString(FIELDS[i]));
                        }
                        r.setData(data);
                        r.setAttributes(FIELDS);
                        // Sets the index to the list position before adding, so indexes run 0, 1,
                        // 2… and match the loader's ids.
                        r.setIndex(records.size());
                        records.add(r);
                    }
                }
                // Re-initialized with the new row count only after the list is fully rebuilt.
                stimateLoader.init(records.size());
                restoreSelect();
            }
        });
    }

    /**
     * Declares all five FIELDS but only four columns. Date is the only editable one and uses the
     * date-picker edit style.
     */
    private SimpleTableMetadata prepareMetadata() {
        SimpleTableMetadata stm = new SimpleTableMetadata();
        stm.setObjType(objType);

        GridMetadata grid = new GridMetadata();
        stm.setGrid(grid);

        stm.setFields(FIELDS);

        grid.setColumns(new ColumnMetadata[]{
                new StimateFieldMetadataBuilder().id("OrgName").fieldName("OrgName").header("Учреждение")
                        .editable(false).dataType(1).width(150).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("Date").fieldName("Date").header("Дата")
                        .editable(true).dataType(6).width(100).editStyle(new EditStyle[]{EditStyle.datePicker}).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("Doc").fieldName("Doc").header("Документ")
                        .editable(false).dataType(1).width(150).asColumnMetadata(),
                new StimateFieldMetadataBuilder().id("Info").fieldName("Info").header("Пользователь")
                        .editable(false).dataType(1).width(200).asColumnMetadata()
        });
        return stm;
    }

    private void restoreSelect() {
        // The active record is an object from before the reload, so only its index is reused. For
        // example, index 4 selects the fifth row of the new list. With no active record, the first
        // row is selected.
        final int index = recordSetContext.getActiveRecord() != null ? recordSetContext.getActiveRecord().getIndex() : 0;
        stimateLoader.getRecord(index, new BaseAsyncCallback<Record>() {
            @Override
            protected void success(Record result) {
                // Selection is set on the context and the grid is then refreshed, instead of
                // selecting through the grid widget.
                recordSetContext.setActiveRecord(result);
                recordSetContext.setSelectedRecords(Collections.singletonList(result));
                gridView.refresh();
            }
        });
    }

    private void updateTitle(String text) {
        // A null or empty title becomes an empty label. forceLayout re-measures the container,
        // because the label's height is taken from its content (height -1 in its layout data).
        titleLabel.setText(Strings.isNullOrEmpty(text) ? "" : text);
        container.forceLayout();
    }

    /**
     * Combines the handler interfaces so that one anonymous object can be registered with a single
     * addHandlers call.
     */
    interface ViewHandler extends RecordSetView2.RecordSetViewHandler,
            CompleteEditEvent.CompleteEditHandler,
            SelectionChangedEvent.SelectionChangedHandler<Record>,
            StoreRecordChangeEvent.StoreRecordChangeHandler<Record> {
    }
}
