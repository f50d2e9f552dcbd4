/*
 * Contract for writing a value into a record's column: column metadata with editor config, the
 * selected record, and a combined change-and-save call, plus a nested lookup of the support by
 * column id.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface RecordSetInjectDataSupport {

    ColumnMetadata getColumnMetadataWithEditorConfig(String columnId);

    Record getSelectedItem();

    void addChangeAndSave(Record record, ColumnMetadata columnMetadata, RecordValue value);

    interface HasRecordSetInjectDataSupport {
        RecordSetInjectDataSupport findRecordSetInjectDataSupport(String columnId);
    }

}
