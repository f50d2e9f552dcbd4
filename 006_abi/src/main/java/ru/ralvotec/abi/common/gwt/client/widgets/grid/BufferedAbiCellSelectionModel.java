package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.NativeEvent;

// scrolls the buffered AbiGrid view before the selected row is calculated
@SuppressWarnings("Duplicates")
public class BufferedAbiCellSelectionModel<M> extends AbiCellSelectionModel<M> {

    @Override
    protected void onKeyPress(NativeEvent e) {
        ((BufferedAbiGridView)grid.getView()).keyNavScroll(e);
        super.onKeyPress(e);
    }
}
