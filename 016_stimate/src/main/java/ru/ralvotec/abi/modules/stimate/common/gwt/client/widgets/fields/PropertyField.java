/*
 * Field that wraps a PropertyFieldCell, taking its metadata from the cell and returning the cell
 * with that type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

public class PropertyField extends StimateField {
    public PropertyField(PropertyFieldCell cell) {
        super(cell, cell.getMetadata());
    }

    @Override
    public PropertyFieldCell getCell() {
        return (PropertyFieldCell) super.getCell();
    }
}
