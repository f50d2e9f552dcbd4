/*
 * A RecordSetGrid variant that builds its grid as a BufferedAbiGrid over the given tree store,
 * with a column model made from the metadata's columns and the record fields. Cell selection uses
 * a BufferedAbiCellSelectionModel limited to one selection at a time.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.data.shared.TreeStore;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.RowWidgetExpander;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;

public class BufferedRecordSetGrid extends RecordSetGrid
{
    public BufferedRecordSetGrid(GridMetadata metadata, RecordSetRpc rpc, RowWidgetExpander<Record> expander,
        String[] fields, boolean enableRowStatusCellPlugin, boolean enabledIconsPlugin,
        ColumnConfigsFactory columnConfigsFactory)
    {
        super(metadata, rpc, fields, enableRowStatusCellPlugin, enabledIconsPlugin, columnConfigsFactory);
    }

    @Override
    protected BufferedAbiGrid<Record> createGrid(TreeStore<Record> treeStore, GridMetadata metadata,
        String[] recordFields)
    {
        BufferedAbiGrid<Record> grid = new BufferedAbiGrid<Record>(treeStore,
            createColumnModel(metadata.getColumns(), recordFields));

        return grid;
    }

    @Override
    protected BufferedAbiCellSelectionModel<Record> createSelectionModel()
    {
        BufferedAbiCellSelectionModel<Record> sm = new BufferedAbiCellSelectionModel<Record>();
        // SINGLE mode lets only one cell be selected at a time.
        sm.setSelectionMode(Style.SelectionMode.SINGLE);
        return sm;
    }

    /**
     * Because the body is empty, callers of setSelectFirstCell change nothing on this grid.
     */
    @Override
    public void setSelectFirstCell(boolean selectFirstCell)
    {
        // Do not allow reset
    }

}
