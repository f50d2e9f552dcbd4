/*
 * Wraps a GXT grid as a composite widget and forwards common grid calls to it, checking the grid
 * first. Plain grid calls need only that a grid was set. Tree calls need a TreeGrid and
 * abi-specific calls need an AbiGrid; otherwise they throw UnsupportedOperationException naming
 * the method. The grid must be supplied through the constructor or setGrid before most calls.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.Element;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.editing.GridEditing;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

public class CompositeGrid<M> extends Composite {

    private Grid<M> grid;

    private GridEditing<M> editing;

    public CompositeGrid() {
    }

    public CompositeGrid(Grid<M> grid) {
        this.setGrid(grid);
    }

    /**
     * Guards the plain forwarding methods, which would otherwise fail on a null grid with a bare
     * NullPointerException.
     */
    private void checkGridInitialized() {
        if (grid == null) {
            throw new IllegalStateException("Грид не задан");
        }
    }

    /**
     * Used by asTreeGrid and throws IllegalStateException, whereas the operation checks below
     * throw UnsupportedOperationException with the calling method's name.
     */
    private void checkTreeGrid() {
        if (!(grid instanceof TreeGrid)) {
            throw new IllegalStateException("Компонент грида [" + grid.getClass().getName() + "] не является наследником [" + TreeGrid.class.getName() + "]");
        }
    }

    private void checkAbiGrid() {
        // Tests for AbiGrid, so the cast in asAbiGrid is safe.
        if (!(grid instanceof AbiGrid)) {
            throw new IllegalStateException("Компонент грида [" + grid.getClass().getName() + "] не является наследником [" + AbiGrid.class.getName() + "]");
        }
    }

    /**
     * The tree operations call this first, so a wrong grid type reports the operation name before
     * asTreeGrid's own check can run.
     */
    private void checkTreeGridOperation(String operation) {
        if (!(grid instanceof TreeGrid)) {
            throw new UnsupportedOperationException("Метод [" + operation + "] не поддерживается, т.к. компонент грида [" + grid.getClass().getName() + "] не является наследником [" + TreeGrid.class.getName() + "]");
        }
    }

    private void checkAbiGridOperation(String operation) {
        // Tests for AbiGrid, like checkAbiGrid.
        if (!(grid instanceof AbiGrid)) {
            throw new UnsupportedOperationException("Метод [" + operation + "] не поддерживается, т.к. компонент грида [" + grid.getClass().getName() + "] не является наследником [" + AbiGrid.class.getName() + "]");
        }
    }

    protected void setTreeColumn(ColumnConfig<M, ?> treeColumn) {
        checkAbiGridOperation("setTreeColumn");
        asAbiGrid().setTreeColumn(treeColumn);
    }

    /**
     * Stores the grid and also makes it this composite's widget, so the grid is the element that
     * is actually rendered and attached.
     */
    public void setGrid(Grid<M> grid) {
        this.grid = grid;
        initWidget(grid);
    }

    public Grid<M> getGrid() {
        return grid;
    }

    public TreeGrid<M> asTreeGrid() {
        checkTreeGrid();
        return (TreeGrid<M>) grid;
    }

    public AbiGrid<M> asAbiGrid() {
        checkAbiGrid();
        return (AbiGrid<M>) grid;
    }

    public ListStore<M> getStore() {
        checkGridInitialized();
        return grid.getStore();
    }

    public TreeStore<M> getTreeStore() {
        checkTreeGridOperation("getTreeStore");
        return asTreeGrid().getTreeStore();
    }

    public void setExpanded(M model, boolean expand) {
        checkTreeGridOperation("setExpanded");
        asTreeGrid().setExpanded(model, expand);
    }

    public ColumnModel<M> getColumnModel() {
        checkGridInitialized();
        return getGrid().getColumnModel();
    }

    public void setTreeIconsVisible(boolean treeIconsVisible) {
        checkAbiGridOperation("setTreeIconsVisible");
        asAbiGrid().setTreeIconsVisible(treeIconsVisible);
    }

    public GridSelectionModel<M> getSelectionModel() {
        checkGridInitialized();
        return getGrid().getSelectionModel();
    }

    public void setSelectionModel(GridSelectionModel<M> sm) {
        checkGridInitialized();
        getGrid().setSelectionModel(sm);
    }

    public void setTreeLoader(TreeLoader<M> treeLoader) {
        checkTreeGridOperation("setTreeLoader");
        asTreeGrid().setTreeLoader(treeLoader);
    }

    public Tree.TreeNode<M> findNode(M m) {
        checkAbiGridOperation("findNode");
        return asAbiGrid().findNode(m);
    }

    public GridView<M> getView() {
        checkGridInitialized();
        return getGrid().getView();
    }

    /**
     * Acts on the wrapped widget rather than the grid field; if that widget is not a GXT
     * Component, the menu is ignored without error.
     */
    public void setContextMenu(Menu menu) {
        if (getWidget() instanceof Component) {
            ((Component) getWidget()).setContextMenu(menu);
        }
    }

    /**
     * The editing object is only held here for callers; setting it does not attach it to the grid.
     */
    public GridEditing<M> getEditing() {
        return editing;
    }

    public void setEditing(GridEditing<M> editing) {
        this.editing = editing;
    }

    /**
     * Maps a DOM element inside a row back to its model. The view finds the row index, which is
     * then used as a position in the store, so this relies on view rows following store order.
     * Non-element targets and elements outside any row give null.
     */
    public M findModel(Element target) {

        if (!Element.is(target))
            return null;

        int rowIndex = this.grid.getView().findRowIndex(target);
        if (rowIndex == -1)
            return null;

        return getStore().get(rowIndex);
    }

}
