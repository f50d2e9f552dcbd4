/*
 * A grid cell for record-set columns that takes colour and lock state from a record through
 * RecordHelperExtensionValueProvider. The record is the one given to setRecord or, when none was
 * given, the row model from the cell context if that is a Record. Clicking a non-empty reference
 * value outside the state box opens a RefBookSelectDialog for the referenced id, and hiding the
 * dialog returns focus to the element that handled the click.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.sencha.gxt.core.client.dom.XElement;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordHelperExtensionValueProvider;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class RecordSetGridCell extends RecordValueGridCell<ColumnMetadata, Object> {
    /**
     * When set, this record is used instead of the context's row model.
     */
    private Record model;

    public RecordSetGridCell(ColumnMetadata column) {
        super(column);
    }

    @Override
    public String getColor(com.google.gwt.cell.client.Cell.Context context, Object model, RecordValue value,
            ColumnMetadata metadata) {
        return RecordHelperExtensionValueProvider.getInstance().getColor(getRecord(context), value, metadata);
    }

    public Record getRecord(com.google.gwt.cell.client.Cell.Context context) {
        // A row model that is not a Record, or is null, makes this return null.
        if (model == null && getModel(context) instanceof Record) {
            return (Record) getModel(context);
        }
        return model;
    }

    public void setRecord(Record record) {
        model = record;
    }

    @Override
    public Integer getState(com.google.gwt.cell.client.Cell.Context context, Object model, ColumnMetadata metadata) {
        return RecordHelperExtensionValueProvider.getInstance().getState(getRecord(context), metadata);
    }

    
    @Override
    protected void onClick(Context context, Element parent, RecordValue value, NativeEvent event,
            ValueUpdater<RecordValue> valueUpdater) {
        XElement target = (XElement) event.getEventTarget().cast();
        // The dialog needs a reference column whose editor config names both a module and an
        // object type, a click outside the state box and a value with text; anything else falls
        // through to the base click handling.
        if (metadata.isReference() && !isStateBox(target) && value != null && !Strings.isNullOrEmpty(value.getText()) && metadata.getEditor()!=null && metadata.getEditor().getEditorConfig()!=null && metadata.getEditor().getEditorConfig().getModule()!=null && metadata.getEditor().getEditorConfig().getObjType()!=null) {
            // Captured at click time so the hide handler can still reach the element later.
            EventTarget et = event.getCurrentEventTarget();
            RefBookSelectDialog dialog = new RefBookSelectDialog(metadata.getEditor().getEditorConfig().getModule(), metadata.getEditor().getEditorConfig().getObjType(), value.getId(), false, false, null);
            dialog.show();
            dialog.addHideHandler(e -> {
                if(et!= null) {
                    // Deferred so that focus is set only after the hide has finished.
                    Scheduler.get().scheduleDeferred(() -> ((XElement)et.cast()).focus());
                }
            });
        } else {
        super.onClick(context, parent, value, event, valueUpdater);
        }
    }
}
