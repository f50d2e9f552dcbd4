/*
 * Two-column property grid for a single record's card, with field names in the first column and
 * values in the second. Value cells come from the column configs factory. An inline editor is set
 * up for each property from a RecordSetField that receives the current record and the script hook.
 * The grid refires field-completed-edit events from editors to its own handlers. Until setRecord
 * is called only the base column styles are used; setRecord also pushes the record into every
 * value cell already created.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridViewConfigExtender;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToRecordValueConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;

public class CardPropertyGrid extends BaseStimatePropertiesGrid<CardProperty> implements
        FieldCompletedEditEvent.FieldCompletedEditEventHandler,
        FieldCompletedEditEvent.HasFieldCompletedEditEventHandlers {

    private ColumnConfigsFactory columnConfigsFactory;
    private Record record;
    /**
     * Either set through setRecordCellDecorator or created lazily with default behaviour the first
     * time a value column is styled while a record is present.
     */
    private RecordCellDecorator cellDecorator;
    private StimateFieldCell.BeforeAblScriptExecute beforeAblScriptExecute;
    /**
     * Optional; when null, every property that is not read-only gets an editor.
     */
    private RecordSetView.EditCellChecker editCellChecker;

    public CardPropertyGrid(PropertyStore<CardProperty> store, ColumnConfigsFactory columnConfigsFactory, StimateFieldCell.BeforeAblScriptExecute beforeAblScriptExecute) {
        // Passes the captions for the name and value columns, together with 240 and null,
        // unchanged to the base grid.
        super(store, "Поле", "Значение", 240, null);

        this.columnConfigsFactory = columnConfigsFactory;
        this.beforeAblScriptExecute = beforeAblScriptExecute;
        getView().setViewConfig(new GridViewConfigExtender<CardProperty>(this) {
            @Override
            public String getColStyle(CardProperty model, ValueProvider<? super CardProperty, ?> valueProvider, int rowIndex, int colIndex) {
                // Starts from the base style; with no record nothing is added, so metadata styles
                // and the decorator appear only after setRecord.
                String result = super.getColStyle(model, valueProvider, rowIndex, colIndex);
                if (record == null)
                    return result;

                if (result == null)
                    result = "";
                // A space separates the base style from the added classes; the final trim strips
                // leading or trailing spaces, so a null base with empty class names ends as an
                // empty string.
                result += " ";

                // Column 0 gets the metadata header style and column 1 the value style plus the
                // decorator's style for this record; any other index keeps only the base style.
                switch (colIndex) {
                    case 0:
                        result += GridUtils.getStylesClassName(model.getMetadata().getHeaderStyle(), true) + " ";
                        break;

                    case 1:
                        result += GridUtils.getStylesClassName(model.getMetadata().getValueStyle(), true) + " ";
                        if (cellDecorator == null) {
                            // An empty anonymous subclass gives the default decorator behaviour;
                            // it is created once and reused for later rows.
                            cellDecorator = new RecordCellDecorator() {
                            };
                        }
                        result += " " + cellDecorator.getCellStyle(record, model.getMetadata(), null);
                        break;
                }
                return result.trim();
            }
        });
    }

    @Override
    public HandlerRegistration addFieldCompletedEditEventHandler(FieldCompletedEditEvent.FieldCompletedEditEventHandler handler) {
        return addHandler(handler, FieldCompletedEditEvent.TYPE);
    }

    public RecordCellDecorator getRecordCellDecorator() {
        return cellDecorator;
    }

    @Override
    public void onFieldCompletedEditEvent(FieldCompletedEditEvent event) {
        // Refires events from editor cells through this grid, so outside code only has to register
        // its handlers on the grid.
        fireEvent(event);
    }

    public void setEditCellChecker(RecordSetView.EditCellChecker editCellChecker) {
        this.editCellChecker = editCellChecker;
    }

    public void setRecord(Record record) {
        this.record = record;
        // Each value cell already created is cast to RecordSetGridCell and given the new record,
        // so the factory's rendering cells must be of that type.
        for (Map.Entry<CardProperty, Cell<?>> cv: valueCells.entrySet()) {
            ((RecordSetGridCell)cv.getValue()).setRecord(record);
        }
    }

    public void setRecordCellDecorator(RecordCellDecorator cellDecorator) {
        this.cellDecorator = cellDecorator;
    }

    @Override
    protected Cell<?> createValueCell(CardProperty cardProperty){
        return columnConfigsFactory.createRenderingCell(cardProperty.getMetadata());
    }

    @Override
    protected <N,O> void setupValueEditor(GridInlineEditing<CardProperty> editing, CardProperty prop) {
        // Removes the previous editor first, so a read-only or non-editable property is left with
        // no editor at all rather than the last one set.
        editing.removeEditor(valueColumn);
        // A property is skipped when it is read-only, or when a checker is set and rejects the
        // current record for this column.
        if (prop.isReadOnly() || (editCellChecker != null && !editCellChecker.isEditable(record, prop.getMetadata())))
            return;

        RecordSetField field = columnConfigsFactory.createField(prop.getMetadata());
        // The grid listens to the field's state changes and completed edits; the cell then gets
        // the record and the script hook before the editor is attached.
        field.addStateValueChangedEventHandler(this);
        field.getCell().addFieldCompletedEditEventHandler(this);
        field.getCell().setRecord(record);
        field.getCell().setBeforeAblScriptExecute(beforeAblScriptExecute);

        // The converter maps RecordValue to RecordValue, so the editor works directly on the
        // property's value type.
        GridEditor editor = new GridEditor(new RecordValueToRecordValueConverter(), field);
        editing.addEditor(valueColumn, editor.getConverter(), editor.getField());
    }
}
