/*
 * Extends the base grid appearance with a rowGroup class name, narrowing styles() to return that
 * style type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;

public interface StimateGridAppearance extends AbiGrid.AbiGridAppearance {
    @Override
    StimateGridStyle styles();

    interface StimateGridStyle extends AbiGridStyle {
        String rowGroup();
    }
}
