/*
 * Column config that is also a grid plugin and marks its header and cells with fixed-column CSS
 * classes so they stay pinned during horizontal scrolling. When plugged into a grid it records its
 * own column index. It also makes sure the grid has one shared FixedColumnGridPlugin, which shifts
 * every element with those classes by the scroll offset. The column must already be in the grid's
 * column model before initPlugin runs.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.ComponentPlugin;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;

import ru.ralvotec.abi.common.gwt.client.resources.FixedColumnResources;

/**
 * FixedColumnConfigGridPlugin.
 * Should be plugged into grid.
 * Pin column to left in grid.
 * <p/>
 * Implemented with scroll body translation to certain position.
 * <p/>
 * Column config assign style 'fixedColumnResources.css().fixedColumn()'
 * to column header and cell div elements.
 */
public class FixedColumnConfigGridPlugin<M, N> extends ColumnConfig<M, N> implements ComponentPlugin<Grid<M>>,
        NotSelectableColumnConfig {

    protected FixedColumnResources.FixedColumnStyle style = FixedColumnResources.INSTANCE.css();

    protected GroupingHandlerRegistration handlerRegistration;
    protected Grid<M> grid;
    protected int columnIndex;

    private boolean lastFixedColumn;

    /**
     * Pinned columns cannot be sorted, resized, grouped or opened through a menu, and their cells
     * get no padding.
     */
    public FixedColumnConfigGridPlugin(ValueProvider<? super M, N> valueProvider) {
        super(valueProvider);

        setCellPadding(false);
        setSortable(false);
        setResizable(false);
        setFixed(true);
        setMenuDisabled(true);
        setGroupable(false);
    }

    protected void bind() {
        handlerRegistration = new GroupingHandlerRegistration();

        // The grid-level plugin is found through grid data, so several fixed columns on one grid
        // share a single instance.
        if (!FixedColumnGridPlugin.hasGridFixedColumnPlugin(grid)) {
            new FixedColumnGridPlugin().initPlugin(grid);
        }
    }

    @Override
    public void initPlugin(Grid<M> component) {
        // Re-plugging first drops the handlers registered for the previous grid.
        if (grid != null) {
            handlerRegistration.removeHandler();
            handlerRegistration = null;
        }
        grid = component;
        if (grid != null) {
            columnIndex = grid.getColumnModel().indexOf(this);
            assert columnIndex >= 0 : this.getCellClassName() + " not added to grid column model, must add" + this
                    .getCellClassName() + " as column to grid";
            bind();
        }
    }

    public void setLastFixedColumn() {
        this.lastFixedColumn = true;
    }

    @Override
    public String getCellClassName() {
        // Appends the style's fixedColumn and fixedColumnCell class names, plus lastFixedColumn
        // once set, each after a space. A null base class name is treated as empty, so the result
        // starts with a space.
        String ccn = super.getCellClassName();
        if (ccn == null) {
            ccn = "";
        }

        ccn = ccn + " " + style.fixedColumn();
        ccn = ccn + " " + style.fixedColumnCell();
        if (lastFixedColumn) {
            ccn = ccn + " " + style.lastFixedColumn();
        }
        return ccn;
    }

    @Override
    public String getColumnHeaderClassName() {
        String ccn = super.getColumnHeaderClassName();
        if (ccn == null) {
            ccn = "";
        }
        ccn = ccn + " " + style.fixedColumn();
        ccn = ccn + " " + style.fixedColumnCell();
        if (lastFixedColumn) {
            ccn = ccn + " " + style.lastFixedColumn();
        }
        return ccn;
    }
}
