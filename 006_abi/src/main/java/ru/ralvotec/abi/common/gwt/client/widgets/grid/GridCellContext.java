/*
 * Cell context that also carries the grid and the row model, besides row, column, key and an
 * optional handler manager, so cell code can reach them.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.event.shared.HandlerManager;
import com.sencha.gxt.widget.core.client.cell.DefaultHandlerManagerContext;
import com.sencha.gxt.widget.core.client.grid.Grid;

/**
 * Контекс ячейки грида.
 */
public class GridCellContext<M> extends DefaultHandlerManagerContext {
    private final Grid<M> grid;

    private final M model;

    public GridCellContext(int row, int column, Object key, Grid<M> grid, M model, HandlerManager manager) {
        super(row, column, key, manager);
        this.grid = grid;
        this.model = model;
    }

    /**
     * Variant without a handler manager; it passes null to the base context.
     */
    public GridCellContext(int row, int column, Object key, Grid<M> grid, M model) {
        super(row, column, key, null);
        this.grid = grid;
        this.model = model;
    }

    public Grid<M> getGrid() {
        return grid;
    }

    public M getModel() {
        return model;
    }
}
