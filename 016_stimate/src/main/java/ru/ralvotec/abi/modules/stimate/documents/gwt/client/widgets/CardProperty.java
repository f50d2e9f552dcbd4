/*
 * Card field property backed by column metadata whose value is a RecordValue. Setting a value
 * keeps the original as the reference and stores a new RecordValue holding only its id and text
 * for display. The property reports no edit style and carries a marked flag.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;

public class CardProperty extends StimateFieldProperty {
    private RecordValue reference;
    private RecordValue value;
    private boolean marked;

    public CardProperty(ColumnMetadata columnMetadata) {
        super(columnMetadata);
    }

    /**
     * Оригинал ссылки для возможности получения доп полей
     */
    public RecordValue getReference() {
        return reference;
    }

    /**
     * Текст значения для отображения
     */
    @Override
    public RecordValue getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Any non-null argument that is not a RecordValue fails this cast with ClassCastException.
        RecordValue v = (RecordValue) value;
        this.reference = v;
        // A null argument becomes a value with a null id and empty text, so after any setValue
        // call getValue returns a non-null object.
        this.value = new RecordValue(v != null ? v.getId() : null, v != null ? v.getText() : "");
    }

    @Override
    public Property.EditStyle getEditStyle() {
        return null;
    }

    @Override
    public ColumnMetadata getMetadata() {
        return (ColumnMetadata) super.getMetadata();
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
