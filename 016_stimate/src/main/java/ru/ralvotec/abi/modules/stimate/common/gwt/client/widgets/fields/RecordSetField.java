/*
 * Field for a record-set column, backed by a RecordSetFieldCell; the one-argument constructor
 * builds that cell from the same column metadata.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;

public class RecordSetField extends StimateField {
    public RecordSetField(RecordSetFieldCell cell, ColumnMetadata metadata) {
        super(cell, metadata);
    }

    public RecordSetField(ColumnMetadata metadata) {
        this(new RecordSetFieldCell(metadata), metadata);
    }

    @Override
    public RecordSetFieldCell getCell() {
        return (RecordSetFieldCell) super.getCell();
    }
}
