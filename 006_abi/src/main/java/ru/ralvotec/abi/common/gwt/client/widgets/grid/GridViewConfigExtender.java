/*
 * Wraps another grid view config and passes row and column style requests on to it, returning null
 * when there is none. The grid constructor puts itself in place of the grid view's current config.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.common.base.Preconditions;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;

public class GridViewConfigExtender<M> implements GridViewConfig<M> {
	private final GridViewConfig<M> delegate;
	public GridViewConfigExtender(GridViewConfig<M> delegate) {
		this.delegate = delegate;
	}
    /**
     * The grid must already have a view. The previous config is read before this object replaces
     * it, so that config still takes effect through delegation.
     */
    public GridViewConfigExtender(Grid<M> grid) {
    	Preconditions.checkNotNull(grid);
	    GridView<M> view = grid.getView();
	    Preconditions.checkNotNull(view, "GridView должен быть задан в гриде на момент установки GridViewConfig");
    	delegate = view.getViewConfig();
	    view.setViewConfig(this);
    }
	@Override
	public String getColStyle(M model, ValueProvider<? super M, ?> valueProvider, int rowIndex, int colIndex) {
		return delegate != null ? delegate.getColStyle(model, valueProvider, rowIndex, colIndex) : null;
	}
	@Override
	public String getRowStyle(M model, int rowIndex) {
		return delegate != null ? delegate.getRowStyle(model, rowIndex) : null;
	}
}
