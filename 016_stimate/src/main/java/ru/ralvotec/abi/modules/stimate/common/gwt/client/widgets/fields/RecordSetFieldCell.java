/*
 * Cell for a record-set column that takes its color and state from the record given through
 * setRecord, not from the row model. Text checks go to a pluggable TextChecker when one is set.
 * While Ctrl+S handling is enabled, that key ends editing and then fires a completed-edit event on
 * a deferred task.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordHelperExtensionValueProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;

public class RecordSetFieldCell extends StimateFieldCell<ColumnMetadata> {
    /**
     * Null until setRecord is called; getColor, getState and the text checker all read it.
     */
    private Record record;
    private TextChecker textChecker;
    /**
     * The false initializer is overridden by the constructor, so a new cell starts with Ctrl+S
     * handling on.
     */
    private boolean enableSaveOnCrtlS = false;

    public RecordSetFieldCell(ColumnMetadata metadata) {
        super(metadata);
        enableSaveOnCrtlS = true;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    @Override
    protected String getColor(Object model, RecordValue value, ColumnMetadata metadata) {
        return RecordHelperExtensionValueProvider.getInstance().getColor(getRecord(), value, metadata);
    }

    @Override
    protected Integer getState(Object model, ColumnMetadata metadata) {
        return RecordHelperExtensionValueProvider.getInstance().getState(getRecord(), metadata);
    }

    @Override
    protected void callTextChecker(String fieldname, RecordValue newValue, BaseAsyncCallback<String> callback) {
        // Without a TextChecker the inherited check runs, and that check is not given the record.
        if (textChecker != null) {
            textChecker.checkText(record, fieldname, newValue, callback);
        } else {
            super.callTextChecker(fieldname, newValue, callback);
        }

    }

    public void setTextChecker(TextChecker textChecker) {
        this.textChecker = textChecker;
    }

    public static interface TextChecker{
        void checkText(Record record, String column, RecordValue value, AsyncCallback<String> callback);
    }

    @Override
    protected void onKeyDown(Cell.Context context, Element parent, RecordValue value, NativeEvent event, ValueUpdater<RecordValue> valueUpdater) {
        // Ctrl+S finishes editing and requests a save
        if (enableSaveOnCrtlS && event.getCtrlKey() && !event.getAltKey() && !event.getShiftKey() && event.getKeyCode() == 83){
            // Default and propagation are stopped so the browser's own save action and outer
            // handlers do not also react.
            event.preventDefault();
            event.stopPropagation();
            // The event is built with the model from the current context before editing is
            // finished, and fired on a deferred task, so listeners run only after this key
            // handling and doFinishEditing have returned.
            FieldCompletedEditEvent fcee = new FieldCompletedEditEvent(getModel(context), null, true);
            doFinishEditing(parent);
            Scheduler.get().scheduleDeferred(()->{
                fireEvent(fcee);
            });

        }
    }

    public boolean isEnableSaveOnCrtlS() {
        return enableSaveOnCrtlS;
    }

    public void setEnableSaveOnCrtlS(boolean enableSaveOnCrtlS) {
        this.enableSaveOnCrtlS = enableSaveOnCrtlS;
    }
}
