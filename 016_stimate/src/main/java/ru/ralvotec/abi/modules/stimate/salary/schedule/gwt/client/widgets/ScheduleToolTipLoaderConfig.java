/*
 * Holds the inputs needed to load a tooltip for one grid cell: the cell's context, its parent DOM
 * element and its record value. The cell itself goes to the base config. Every field is final and
 * set once in the constructor, and only plain getters expose them.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.ClickableCellWithToolTip;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordValueGridCell;

public class ScheduleToolTipLoaderConfig extends ClickableCellWithToolTip.CellToolTipLoaderConfig {
    private final Cell.Context context;
    private final RecordValue value;
    private final Element parent;

    public ScheduleToolTipLoaderConfig(RecordValueGridCell<?, ?> cell, Cell.Context context, Element parent, RecordValue value) {
        super(cell);
        this.context = context;
        this.parent = parent;
        this.value = value;
    }

    public Cell.Context getContext() {
        return context;
    }

    public RecordValue getValue() {
        return value;
    }

    public Element getParent() {
        return parent;
    }
}
