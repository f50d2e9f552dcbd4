/*
 * Extends GXT's CellSelectionModel so that a grid keeps one highlighted cell while row selection
 * follows the selection mode, including Ctrl/Meta and Shift clicks in MULTI mode. bindGrid wires
 * the view-ready, refresh and row mouse-down handlers plus key navigation. Mouse-downs go to
 * onRowMouseDown and key presses to onKeyPress, and both reach selectCell. selectCell moves the
 * highlight through onCellSelectionChange and then selects the row's model unless a mouse-down is
 * in progress. doSelect works the other way: outside a mouse-down it moves the highlight to the
 * first selectable cell of the first model's row. The mouseDown flag and doSelect's check that the
 * cell's model differs from the first model keep these two paths from calling each other without
 * end.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.widget.core.client.event.RowMouseDownEvent;
import com.sencha.gxt.widget.core.client.event.XEvent;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.RowExpander;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.selection.CellSelectionChangedEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AbiMultiCellSelectionModel<M> extends CellSelectionModel<M> {
    /**
     * Passed to every walkCells call and used by selectCell to decide whether a cell can hold the
     * selection.
     */
    private GridSelectionModel.SelectionModelCallback callback = new GridSelectionModel.SelectionModelCallback(this);
    /**
     * Number of rows Page Up and Page Down move when the view does not implement HasPageScroll;
     * for example, from row 3 Page Down targets row 13, capped at the last row.
     */
    private int defaultPageSize = 10;
    boolean isMultySelect = false;
    private CellSelection<M> lastSelection = null;

    @Override
    public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<M> handler) {
        // Registers on the same handler manager that fireSelectionChange fires into.
        return ensureHandlers().addHandler(SelectionChangedEvent.getType(), handler);
    }

    public HandlerRegistration addSelectionHandler(SelectionHandler<M> handler) {
        return ensureHandlers().addHandler(SelectionEvent.getType(), handler);
    }

    /**
     * Detaches from any previous grid before the field is replaced, so the old grid's events stop
     * reaching this model; passing null only unbinds.
     */
    public void bindGrid(Grid<M> grid) {
        if (this.grid != null) {
            if (handlerRegistration != null) {
                handlerRegistration.removeHandler();
                handlerRegistration = null;
            }

            keyNav.bind(null);
            bind(null);

        }

        this.grid = grid;
        if (grid != null) {
            grid.getView().setTrackMouseOver(false);

            handlerRegistration = new GroupingHandlerRegistration();
            // refresh() runs both when the view first becomes ready and on every grid refresh.
            handlerRegistration.add(grid.addViewReadyHandler(e -> AbiMultiCellSelectionModel.this.refresh()));
            handlerRegistration.add(grid.addRowMouseDownHandler(event -> AbiMultiCellSelectionModel.this.onRowMouseDown(event)));
            handlerRegistration.add(grid.addRefreshHandler(e -> AbiMultiCellSelectionModel.this.refresh()));
            keyNav.bind(grid);
            // Attaches this model to the grid's store, so the store's clear, remove and update
            // events reach the overrides below.
            bind(grid.getStore());
        }
    }

    public void deselect(List<M> items) {
        doDeselect(items, false);
    }

    public void deselect(M... items) {
        deselect(Arrays.asList(items));
    }

    public void deselect(M item) {
        deselect(Collections.singletonList(item));
    }

    @Override
    public void deselectAll() {
        // Passes a copy because deselecting changes the selected list that would otherwise be
        // iterated.
        if (selected.size() > 0) {
            doDeselect(new ArrayList<>(selected), false);
        }
        // The cell highlight is cleared only while its model is still in the store; a removed
        // model has no row to unstyle. The selection field itself is then cleared.
        if (selection != null && listStore.indexOf(selection.getModel()) != -1) {
            gridViewOnCellDeselect(getGrid().getView(), listStore.indexOf(selection.getModel()), selection.getCell());
        }
        selection = null;
    }

    @Override
    public List<M> getSelectedItems() {
        // Returns a new list, so callers cannot change the internal selection through it.
        return new ArrayList<>(selected);
    }

    @Override
    public M getSelectedItem() {
        // This is the most recently selected model, not the first one in the selection.
        return lastSelected;
    }

    public void select(boolean keepExisting, M... items) {
        select(Arrays.asList(items), keepExisting);
    }

    public void select(int index, boolean keepExisting) {
        select(index, index, keepExisting);
    }

    /**
     * Both ends are inclusive and either order works; select(5, 2, ...) collects rows 5, 4, 3, 2
     * in that order. Stores that are not a ListStore select nothing.
     */
    public void select(int start, int end, boolean keepExisting) {
        if (store instanceof ListStore) {
            ListStore<M> ls = (ListStore<M>) store;
            List<M> sel = new ArrayList();
            int i;
            if (start <= end) {
                for (i = start; i <= end; ++i) {
                    sel.add(ls.get(i));
                }
            } else {
                for (i = start; i >= end; --i) {
                    sel.add(ls.get(i));
                }
            }
            doSelect(sel, keepExisting, false);
        }

    }

    public void select(List<M> items, boolean keepExisting) {
        doSelect(items, keepExisting, false);
    }

    @Override
    protected void doSelect(List<M> models, boolean keepExisting, boolean suppressEvent) {
        // The highlight moves only for a non-empty, unlocked selection outside a mouse-down whose
        // first model is not already the cell's model. A mouse-down handles the highlight itself,
        // and the model check stops the loop back from selectCell. The superclass selection below
        // runs in every case.
        if (!models.isEmpty() && !this.isLocked() && !this.mouseDown && (this.selection == null || !Objects.equals(this.selection.getModel(), models.get(0)))) {
            int row = this.listStore.indexOf(models.get(0));
            if (row != -1) {
                // Scans forward from column 0, so the highlight lands on the row's first
                // selectable column; a model missing from the list store (row -1) leaves the
                // highlight where it is.
                int cell = this.grid.walkCells(row, 0, 1, this.callback).getCol();
                this.selectCell(row, cell);
            }
        }
        super.doSelect(models, keepExisting, suppressEvent);
    }

    public void select(M item, boolean keepExisting) {
        select(Collections.singletonList(item), keepExisting);
    }

    public void selectAll() {
        select(store.getAll(), false);
    }

    @Override
    public void selectCell(int row, int cell) {
        // Choosing the current cell again does nothing: it is not refocused, restyled or
        // reselected.
        if (selection != null && selection.getRow() == row && selection.getCell() == cell) {
            return;
        }

        // When the callback rejects the requested column, such as a hidden one, the first
        // selectable column of the same row is used instead.
        int selectableCell = callback.isSelectable(new Grid.GridCell(row, cell))
                ? cell
                : grid.walkCells(row, 0, 1, callback).getCol();

        M model = listStore.get(row);
        onCellSelectionChange(model, row, selectableCell);

        // During a mouse-down, onRowMouseDown decides the row selection from the mode, so only the
        // highlight moves here; otherwise the row alone is selected if it is not already.
        if (!mouseDown) {
            if (!isSelected(model)) {
                this.select(model, false);
            }
        }
    }

    protected void fireSelectionChange() {
        // The event carries the live selected list, not a copy.
        this.fireEvent(new SelectionChangedEvent<>(selected));
    }

    // hidden columns, row expanders and non-selectable columns can't be selected
    protected boolean isSelectable(int row, int cell) {
        // The row argument is not used; only the column's visibility and type decide.
        ColumnConfig<M, Object> cc = grid.getColumnModel().getColumn(cell);
        return !grid.getColumnModel().isHidden(cell) && !(cc instanceof RowExpander) && !(cc instanceof NotSelectableColumnConfig);
    }

    @Override
    protected void onClear(StoreClearEvent<M> event) {
        // The cell event is fired only when a cell selection actually existed before the clear.
        super.onClear(event);
        if (selection != null) {
            selection = null;
            fireEvent(new CellSelectionChangedEvent());
        }
    }

    protected void onKeyPress(NativeEvent e) {
        // Key presses whose target the view does not treat as selectable are left to other
        // handlers.
        if (Element.is(e.getEventTarget()) && !grid.getView().isSelectableTarget(Element.as(e.getEventTarget()))) {
            return;
        }

        // With no cell selected, any key, navigation or not, is consumed and selects the first
        // selectable cell from the top-left.
        if (selection == null) {
            e.preventDefault();
            e.stopPropagation();
            Grid.GridCell cell = grid.walkCells(0, 0, 1, callback);

            if (cell != null) {
                selectCell(cell.getRow(), cell.getCol());
            }
            return;
        }

        int r = selection.getRow();
        int c = selection.getCell();
        Grid.GridCell newCell = null;

        switch (e.getKeyCode()) {
            case KeyCodes.KEY_TAB:
                if (e.getShiftKey()) {
                    newCell = grid.walkCells(r, c - 1, -1, callback);
                } else {
                    newCell = grid.walkCells(r, c + 1, 1, callback);
                }
                break;

            case KeyCodes.KEY_END:
                if (enableNavKeys) {
                    if (e.getCtrlKey()) {
                        newCell = grid.walkCells(listStore.size() - 1, c, 0, callback);
                    } else {
                        newCell = grid.walkCells(r, grid.getColumnModel().getColumnCount() - 1, -1, callback);
                    }
                }
                break;

            case KeyCodes.KEY_HOME:
                if (enableNavKeys) {
                    if (e.getCtrlKey()) {
                        newCell = grid.walkCells(0, c, 0, callback);
                    } else {
                        newCell = grid.walkCells(r, 0, 1, callback);
                    }
                }
                break;

            case KeyCodes.KEY_PAGEDOWN:
                if (enableNavKeys) {
                    // A view that scrolls by page does the move itself; newCell stays null, so the
                    // selection is not moved here and the event is not consumed.
                    if (grid.getView() instanceof HasPageScroll) {
                        ((HasPageScroll) grid.getView()).scrollPageDown();
                    } else {
                        // For example, with r = 3 and 8 rows, Math.min(7, 13) targets the last
                        // row, 7.
                        newCell = grid.walkCells(Math.min(listStore.size() - 1, r + defaultPageSize), c, 0, callback);
                    }
                }
                break;

            case KeyCodes.KEY_PAGEUP:
                if (enableNavKeys) {
                    if (grid.getView() instanceof HasPageScroll) {
                        ((HasPageScroll) grid.getView()).scrollPageUp();
                    } else {
                        // For example, with r = 4, Math.max(0, -6) targets row 0.
                        newCell = grid.walkCells(Math.max(0, r - defaultPageSize), c, 0, callback);
                    }
                }
                break;

            case KeyCodes.KEY_RIGHT:
                newCell = grid.walkCells(r, c + 1, 1, callback);
                break;

            case KeyCodes.KEY_LEFT:
                newCell = grid.walkCells(r, c - 1, -1, callback);
                break;

            case KeyCodes.KEY_DOWN:
                newCell = grid.walkCells(r + 1, c, 1, callback);
                break;

            case KeyCodes.KEY_UP:
                newCell = grid.walkCells(r - 1, c, -1, callback);
                break;

            // On a TreeGrid this key expands the selected model's node if it is a collapsed
            // non-leaf, and code 109 below collapses an expanded one; neither sets newCell.
            case 107:
                if (enableNavKeys) {
                    if (grid instanceof TreeGrid) {
                        TreeGrid<M> treeGrid = (TreeGrid) grid;
                        M model = selection.getModel();
                        if (!treeGrid.isLeaf(model) && !treeGrid.isExpanded(model)) {
                            treeGrid.setExpanded(model, true);
                        }
                    }
                }
                break;

            case 109:
                if (enableNavKeys) {
                    if (grid instanceof TreeGrid) {
                        TreeGrid<M> treeGrid = (TreeGrid) grid;
                        M model = selection.getModel();
                        if (!treeGrid.isLeaf(model) && treeGrid.isExpanded(model)) {
                            treeGrid.setExpanded(model, false);
                        }
                    }
                }
        }

        // Only a real move consumes the event. The focus flag is cleared first, so
        // onCellSelectionChange focuses the new cell.
        if (newCell != null) {
            setFocusCellCalled(false);
            selectCell(newCell.getRow(), newCell.getCol());
            e.preventDefault();
            e.stopPropagation();
        }
    }

    @Override
    protected void onRemove(M model) {
        super.onRemove(model);
        // Models are matched by key; when the removed one held the cell, the selection is dropped
        // and announced, otherwise refresh() runs.
        if (selection != null && listStore.hasMatchingKey(selection.getModel(), model)) {
            selection = null;
            fireEvent(new CellSelectionChangedEvent());
        } else {
            refresh();
        }
    }

    protected void onRowMouseDown(final RowMouseDownEvent event) {
        // Proceeds when the target is not an Element, or when it is a selectable target in a
        // selectable column. Only unlocked left- or right-button presses are handled.
        if (!Element.is(event.getEvent().getEventTarget())
                || (grid.getView().isSelectableTarget(Element.as(event.getEvent().getEventTarget()))
                && this.isSelectable(event.getRowIndex(), event.getColumnIndex()))) {
            XEvent e = event.getEvent().cast();
            if (!isLocked() && (e.getButton() == NativeEvent.BUTTON_LEFT || e.getButton() == NativeEvent.BUTTON_RIGHT)) {
                int rowIndex = event.getRowIndex();
                int colIndex = event.getColumnIndex();
                // Presses outside any row are ignored before mouseDown is set.
                if (rowIndex == -1) {
                    return;
                }
                setFocusCellCalled(false);

                // While this flag is set, selectCell and doSelect leave row selection and
                // highlight placement to the mode logic below. It is cleared again at the end of
                // the handler.
                this.mouseDown = true;
                // For button code 2, a row already selected in a non-SINGLE mode only gets the
                // cell highlight, so the existing multi-row selection stays intact.
                if (event.getEvent().getButton() == 2) {
                    if (selectionMode != Style.SelectionMode.SINGLE && isSelected(listStore.get(rowIndex))) {
                        selectCell(rowIndex, colIndex);
                        mouseDown = false;
                        return;
                    }
                    selectCell(rowIndex, colIndex);
                    // selectCell did not select the row because mouseDown is set, so the row is
                    // selected here, replacing all others.
                    select(rowIndex, false);

                } else {
                    M sel = listStore.get(rowIndex);
                    if (sel != null) {
                        // The highlight moves first; the mode below decides what happens to the
                        // row selection.
                        selectCell(rowIndex, colIndex);

                        boolean isSelected = isSelected(sel);
                        boolean isMeta = e.getCtrlOrMetaKey();
                        boolean isShift = event.getEvent().getShiftKey();
                        // SIMPLE adds the row, or removes it when deselectOnSimpleClick is set.
                        // SINGLE replaces the selection, or removes the row on Ctrl/Meta. In
                        // MULTI, Ctrl/Meta toggles the row and sets the Shift anchor; a plain
                        // click on one of several selected rows keeps only that row; Shift selects
                        // the range to the anchor; and a plain click on an unselected row selects
                        // it alone and sets the anchor.
                        switch (selectionMode) {
                            case SIMPLE:
                                if (!isSelected) {
                                    select(sel, true);
                                } else if (isSelected && deselectOnSimpleClick) {
                                    deselect(sel);
                                }
                                break;
                            case SINGLE:
                                if (isSelected && isMeta) {
                                    deselect(sel);
                                } else if (!isSelected) {
                                    select(sel, false);
                                }
                                break;
                            case MULTI:
                                if (isSelected && isMeta) {
                                    setIndexOnSelectNoShift(rowIndex);
                                    doDeselect(Collections.singletonList(sel), false);
                                } else if (isMeta) {
                                    setIndexOnSelectNoShift(rowIndex);
                                    doSelect(Collections.singletonList(sel), true, false);
                                } else if (isSelected && !isMeta && !isShift && selected.size() > 1) {
                                    doSelect(Collections.singletonList(sel), false, false);
                                } else if (isShift && lastSelected != null) {
                                    int last = listStore.indexOf(lastSelected);
                                    // Focus goes to the last selected row in the clicked column
                                    // before the range is applied.
                                    grid.getView().focusCell(last, colIndex, false);
                                    int start;
                                    int end;
                                    // Orders the anchor and the clicked row: anchor 2 and click 6
                                    // give rows 2 to 6, and anchor 2 and click 0 give rows 0 to 2.
                                    if (getIndexOnSelectNoShift() < rowIndex) {
                                        start = getIndexOnSelectNoShift();
                                        end = rowIndex;
                                    } else {
                                        start = rowIndex;
                                        end = getIndexOnSelectNoShift();
                                    }
                                    select(start, end, false);
                                } else if (!isSelected) {
                                    setIndexOnSelectNoShift(rowIndex);
                                    doSelect(Collections.singletonList(sel), false, false);
                                }
                        }
                    } else {
                        return;
                    }
                }
                mouseDown = false;
            }
        }
    }

    /**
     * The view is unstyled and the event fired only once the view is ready, but the selection
     * field is cleared either way.
     */
    private void deselectCell(boolean suppressEvent) {
        if (selection != null) {
            int row = listStore.indexOf(selection.getModel());
            if (grid.isViewReady()) {
                gridViewOnCellDeselect(getGrid().getView(), row, selection.getCell());
                if (!suppressEvent) {
                    fireEvent(new CellSelectionChangedEvent());
                }
            }
            selection = null;
        }
    }

    @Override
    protected void onUpdate(M model) {
        // Selected models get onSelectChange(model, true) before the superclass handles the
        // update.
        if (isSelected(model)) {
            onSelectChange(model, true);
        }
        super.onUpdate(model);
    }

    /**
     * Reads GridSelectionModel's indexOnSelectNoShift field, the anchor row for Shift-click
     * ranges, through JSNI.
     */
    private native int getIndexOnSelectNoShift() /*-{
		return this.@com.sencha.gxt.widget.core.client.grid.GridSelectionModel::indexOnSelectNoShift;
    }-*/;

    /**
     * Calls GridView.onCellDeselect(row, cell) through JSNI to remove a cell's highlight.
     */
    private native void gridViewOnCellDeselect(GridView<?> view, int row, int cell) /*-{
		view.@com.sencha.gxt.widget.core.client.grid.GridView::onCellDeselect(II)(row, cell);
    }-*/;

    /**
     * Calls GridView.onCellSelect(row, cell) through JSNI to add a cell's highlight.
     */
    private native void gridViewOnCellSelect(GridView<?> view, int row, int cell) /*-{
		view.@com.sencha.gxt.widget.core.client.grid.GridView::onCellSelect(II)(row, cell);
    }-*/;

    /**
     * Kept here: the GXT 3.1.1 CellSelectionModel has no focusCellCalled flag of its own.
     */
    private boolean focusCellCalled;

    private boolean isFocusCellCalled() {
        return focusCellCalled;
    }

    /**
     * The old cell is unstyled at its model's current index, not at its stored row. The view
     * focuses the new cell only while the flag is false, which it is at first and after the key
     * and mouse handlers clear it, so later programmatic selections do not refocus. The new
     * CellSelection is stored before the new cell is styled.
     */
    private void onCellSelectionChange(M model, int row, int col) {
        if (selection != null) {
            gridViewOnCellDeselect(getGrid().getView(), listStore.indexOf(selection.getModel()), selection.getCell());
        }

        if (!isFocusCellCalled()) {
            grid.getView().focusCell(row, col, true);
            setFocusCellCalled(true);
        }

        selection = new CellSelection<>(model, row, col);

        // need to use JSNI in update cell selected code
        gridViewOnCellSelect(grid.getView(), row, col);
    }

    private void setFocusCellCalled(boolean focusCellCalled) {
        this.focusCellCalled = focusCellCalled;
    }

    /**
     * Writes the Shift-click anchor row into the superclass field through JSNI.
     */
    private native void setIndexOnSelectNoShift(int index) /*-{
		this.@com.sencha.gxt.widget.core.client.grid.GridSelectionModel::indexOnSelectNoShift = index;
    }-*/;
}
