/*
 * Keeps one highlighted cell and a row selection for a grid whose store holds only a loaded part
 * of the records, and fetches any record outside that part through the StimateBufferedLoader
 * before selecting it. Clicks and key presses go through onRowClick and onKeyPress, which move the
 * highlighted cell (cellSelection) with selectCell and change the row selection through select or
 * the base class's doSelect and doDeselect. Range selections ask the loader for every record
 * between two absolute indexes and hand the list to doSelect, so they finish asynchronously.
 * bindGrid must run before any selection call, because it sets the loader and the StimateGrid
 * reference that the other methods use. Native accessors read and write the base class's private
 * fields indexOnSelectNoShift, the anchor index for Shift ranges, and focusCellCalled, which tells
 * whether the view's focus has already moved to the current cell.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.sencha.gxt.core.client.Style.SelectionMode;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.event.RefreshEvent;
import com.sencha.gxt.widget.core.client.event.RowClickEvent;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHiddenChangeEvent;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;
import com.sencha.gxt.widget.core.client.grid.RowExpander;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.NotSelectableColumnConfig;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DownArrowKeydownInGridOnLastRowEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;

/**
 * Модель выделения ячеек для StimateGrid: записи, отсутствующие в загруженной части,
 * подгружаются через StimateBufferedLoader
 */

public class StimateGridCellSelectionModel extends GridSelectionModel<Record> {

    /**
     * Passed to every walkCells call here to decide which cells the walk may stop on.
     */
    private GridSelectionModel.SelectionModelCallback callback = new SelectionModelCallback(this);
    /**
     * The single highlighted cell, or null when there is none; its row field is -1 when
     * updateSelection built it.
     */
    private CellSelection<Record> cellSelection;
    private StimateBufferedLoader stimateLoader;
    private StimateGrid stimateGrid;

    @Override
    public void bind(Store<Record> store) {
        this.store = store;
        // The store must be a ListStore or the cast throws; a null store passes the cast and
        // unbinds.
        this.listStore = (ListStore<Record>) store;
    }

    @Override
    public void bindGrid(Grid<Record> grid) {
        // Rebinding first drops the old grid's handlers, key navigation and store, so events from
        // the old grid stop reaching this model.
        if (this.grid != null) {
            if (handlerRegistration != null) { // remove old Grid Handlers
                handlerRegistration.removeHandler();
                handlerRegistration = null;
            }
            keyNav.bind(null);
            bind((Store<Record>) null);
        }
        this.grid = grid;
        if (grid != null) {
            // The grid must be a StimateGrid; every later loader call depends on the loader taken
            // here.
            stimateLoader = ((StimateGrid)grid).getStimateLoader();

            grid.getView().setTrackMouseOver(false);
            handlerRegistration = new GroupingHandlerRegistration();
            handlerRegistration.add(grid.addViewReadyHandler(new ViewReadyEvent.ViewReadyHandler() {
                public void onViewReady(ViewReadyEvent event) {
                    refresh();
                }
            }));
            handlerRegistration.add(grid.addRowClickHandler(this::onRowClick));
            // a right click fires no click event in the browser: its mouse down selects as a click does
            handlerRegistration.add(grid.addRowMouseDownHandler(e -> {
                if (e.getEvent().getButton() == NativeEvent.BUTTON_RIGHT) {
                    onRowClick(new RowClickEvent(e.getRowIndex(), e.getColumnIndex(), e.getEvent()));
                }
            }));
            handlerRegistration.add(grid.addRefreshHandler(new RefreshEvent.RefreshHandler() {
                public void onRefresh(RefreshEvent event) {
                    refresh();
                }
            }));
            // When a column is hidden, the highlighted cell is moved off it by
            // onColumnHiddenChange.
            handlerRegistration.add(grid.getColumnModel().addColumnHiddenChangeHandler(this::onColumnHiddenChange));
            keyNav.bind(grid);
            bind(grid.getStore());
        }
        // Set after the branch, so binding null also clears this reference.
        stimateGrid = (StimateGrid) grid;
    }

    @Override
    public void deselectAll() {
        // Unhighlights the current cell in the view and clears cellSelection before the base class
        // clears the rows.
        onCellSelectionChange(null);
        super.deselectAll();
    }

    public CellSelection<Record> getCellSelection() {
        return cellSelection;
    }

    @Override
    public List<Record> getSelectedItems() {
        // The HashSet drops duplicate entries, so the returned list follows the set's iteration
        // order, not the order of selection.
        return new ArrayList<>(new HashSet(selected));
    }

    /**
     * The view-ready and refresh handlers and updateSelection call it: the drawn rows of the
     * selected records get their mark, which the view does not draw itself.
     */
    public void refresh() {
        for (Record record : selected) {
            onSelectChange(record, true);
        }
    }

    /**
     * Если нужно запустить Select, то нужно придерживаться порядка использования методов:
     * select(int start, int end, boolean keepExisting)
     * select(Model model, int col, boolean keepExisting)
     * select(Model, boolean)
     *
     * и не вызывать метод super.select - всегда идем с вызовом предка через нижнюю функцию select!
     */
    @Override
    public void select(int start, int end, final boolean keepExisting) {
        // The count is the inclusive span, for example start 3 and end 7 ask for 5 records, 3 to
        // 7; every caller in this class passes the smaller index first. With keepExisting false,
        // the loaded records replace the current selection.
        Mask.mask(grid, "Загрузка выбранных записей");
        stimateLoader.getRecords(start, Math.abs(start-end) + 1, new BaseAsyncCallback<List<Record>>(grid) {
            @Override
            protected void success(List<Record> result) {
                doSelect(result, keepExisting, false);
            }
        });
    }

    /**
     * Если нужно запустить Select, то нужно придерживаться порядка использования методов:
     * select(int start, int end, boolean keepExisting)
     * select(Model model, int col, boolean keepExisting)
     * select(Model, boolean)
     *
     * и не вызывать метод super.select - всегда идем с вызовом предка через нижнюю функцию select!
     */
    @Override
    public void select(Record item, boolean keepExisting) {
        // The column defaults to the highlighted one; with no highlight, it is the first cell the
        // walk from row 0, column 0 accepts, and 0 if the walk finds none.
        int col = 0;
        if (cellSelection != null) {
            col = cellSelection.getCell();
        } else {
            Grid.GridCell cell = grid.walkCells(0, 0, 1, callback);
            if (cell != null) {
                col = cell.getCol();
            }
        }
        select(item, col, keepExisting);
    }

    /**
     * Highlights the cell first, then adds the row only if it is not selected yet; an already
     * selected row leaves the rest of the selection untouched even when keepExisting is false.
     * Finally scrolls the record into view.
     */
    public void select(Record item, int col, boolean keepExisting) {
        selectCell(item, col);
        if(!isSelected(item)) {
            super.select(item, keepExisting);
        }
        stimateGrid.getView().makeVisible(item);
    }

    public void setCellSelection(CellSelection<Record> cellSelection) {
        this.cellSelection = cellSelection;
    }

    /**
     * Replaces the selected list wholesale without firing a selection change event; the anchor
     * record becomes active, else the first record of the list, else null.
     */
    public void updateSelection(Record active, List<Record> selectedRecords) {
        selected.clear();
        selected.addAll(selectedRecords);
        // rows the view has already drawn (from the loader's cached records) get their mark now
        refresh();

        if (active != null) {
            lastSelected = active;
        } else {
            if (selected.size() > 0)
                lastSelected = selectedRecords.get(0);
            else
                lastSelected = null;
        }
        // getCell still sees the previous cellSelection here, so the highlighted column carries
        // over when the new cell is built.
        cellSelection = lastSelected != null ? new CellSelection(lastSelected, -1, getCell(lastSelected)) : null;
    }

    @Override
    protected void fireSelectionChange() {
        // The event carries the model's own selected list.
        fireEvent(new SelectionChangedEvent(selected));
    }

    @Override
    protected boolean isSelectable(int row, int cell) {
        // Only the column decides: hidden columns, RowExpander columns and
        // NotSelectableColumnConfig columns are never selectable, whatever the row.
        ColumnConfig cc = grid.getColumnModel().getColumn(cell);
        if (grid.getColumnModel().isHidden(cell) || cc instanceof RowExpander || cc instanceof NotSelectableColumnConfig) {
            return false;
        }
        return true;
    }

    /**
     * Left empty, like onKeyLeft, onKeyRight and onKeyUp, so the base class's own arrow handling
     * never runs; all navigation happens in onKeyPress.
     */
    @Override
    protected void onKeyDown(NativeEvent ne) {
    }

    @Override
    protected void onKeyLeft(NativeEvent e) {
    }

    @Override
    protected void onKeyPress(NativeEvent e) {
        // Key presses from targets the view reports as not selectable are ignored.
        if (Element.is(e.getEventTarget())) {
            if (!grid.getView().isSelectableTarget(Element.as(e.getEventTarget()))) {
                return;
            }
        }

        // With no highlighted cell, the first acceptable cell is fetched by its row through the
        // loader and selected; if the walk finds none, a down arrow (key code 40) fires
        // DownArrowKeydownInGridOnLastRowEvent instead.
        if (cellSelection == null) {
            e.preventDefault();
            e.stopPropagation();
            Grid.GridCell cell = grid.walkCells(0, 0, 1, callback);
            if (cell != null) {

                stimateLoader.getRecord(cell.getRow(), new BaseAsyncCallback<Record>() {
                    @Override
                    protected void success(Record result) {
                        select(result, cell.getCol(), false);
                    }
                });
            } else {
                if(e.getKeyCode() == 40) {
                    grid.fireEvent(new DownArrowKeydownInGridOnLastRowEvent());
                }
            }
        } else {

            int r = grid.getStore().indexOf(cellSelection.getModel());
            // выделенная запись может отсутствовать в загруженной части хранилища
            boolean needLoad = r == -1;
            // Once needLoad is true, the moves below use the record's absolute index from getIndex
            // in place of its store row.
            int c = cellSelection.getCell();
            Record sel = cellSelection.getModel();
            Grid.GridCell newCell = null;

            switch (e.getKeyCode()) {
                case KeyCodes.KEY_DOWN:

                    // Down on the last loaded row loads the next record by absolute index. For
                    // example, with 50 loaded rows, r = 49, sel index 149 and 500 records in
                    // total, the target row is 150 and it is loaded. On the very last record the
                    // grid fires DownArrowKeydownInGridOnLastRowEvent instead.
                    if (r == grid.getStore().size() - 1) {

                        if (sel.getIndex() < stimateLoader.totalSize() - 1) {
                            needLoad = true;
                            newCell = new Grid.GridCell(sel.getIndex() + 1, c);
                        } else {
                            grid.fireEvent(new DownArrowKeydownInGridOnLastRowEvent());
                        }
                    } else {
                        newCell = grid.walkCells(needLoad ? sel.getIndex() + 1 : r + 1, c, 1, callback);
                    }
                    break;
                case KeyCodes.KEY_UP:

                    // Up on the first loaded row loads the record before it, unless the record is
                    // already at absolute index 0.
                    if (r == 0) {
                        if (sel.getIndex() !=  0) {
                            needLoad = true;
                            newCell = new Grid.GridCell(sel.getIndex() - 1, c);
                        }
                    } else {
                        newCell = grid.walkCells(needLoad ? sel.getIndex() - 1 : r - 1, c, 0, callback);
                    }

                    break;
                case KeyCodes.KEY_LEFT:

                    // Left and right, like Tab and Shift+Tab below, walk along the same row to the
                    // nearest acceptable cell in that direction.
                    newCell = grid.walkCells(needLoad ? sel.getIndex() : r, c - 1, -1, callback);
                    break;
                case KeyCodes.KEY_RIGHT:

                    newCell = grid.walkCells(needLoad ? sel.getIndex() : r, c + 1, 1, callback);
                    break;
                case KeyCodes.KEY_HOME:

                    // Ctrl+Home jumps to absolute row 0 through the loader; new records and a
                    // record already at 0 are left as they are. Plain Home walks to the first
                    // acceptable cell of the row.
                    if (enableNavKeys) {
                        if (e.getCtrlKey()) {
                            if (!sel.isNewRecord() && sel.getIndex() != 0) {
                                needLoad = true;
                                newCell = new Grid.GridCell(0, c);
                            }
                        } else {
                            newCell = grid.walkCells(needLoad ? sel.getIndex() : r, 0, 1, callback);
                        }
                    }
                    break;
                case KeyCodes.KEY_END:

                    if (enableNavKeys) {
                        if (e.getCtrlKey()) {
                            // Ctrl+End jumps to the last record, at index totalSize() - 1; plain
                            // End walks back from the last column.
                            if (!sel.isNewRecord() && sel.getIndex() != stimateLoader.totalSize() - 1) {
                                needLoad = true;
                                newCell = new Grid.GridCell(stimateLoader.totalSize() - 1, c);
                            }
                        } else {
                            newCell = grid.walkCells(needLoad ? sel.getIndex() : r, grid.getColumnModel().getColumnCount() - 1, -1, callback);
                        }
                    }
                    break;
                case KeyCodes.KEY_PAGEDOWN:

                    if (enableNavKeys) {
                        // Page keys only scroll the view; the selection and the highlighted cell
                        // stay as they are.
                        stimateGrid.getView().scrollPageDown();
                    }
                    break;
                case KeyCodes.KEY_PAGEUP:

                    if (enableNavKeys) {
                        stimateGrid.getView().scrollPageUp();
                    }
                    break;
                case KeyCodes.KEY_TAB:
                    if (e.getShiftKey()) {
                        newCell = grid.walkCells(needLoad ? sel.getIndex() : r, c - 1, -1, callback);

                    } else {
                        newCell = grid.walkCells(needLoad ? sel.getIndex() : r, c + 1, 1, callback);
                    }
                    break;
                // Numpad minus collapses an expanded grouped record and numpad plus expands a
                // collapsed one; new records are skipped.
                case KeyCodes.KEY_NUM_MINUS:
                    if (enableNavKeys) {
                        if (!sel.isNewRecord()) {
                            if (sel.isGrouped() && !sel.isCollapsed())
                                stimateGrid.setExpanded(sel, false);
                        }
                    }
                    break;
                case KeyCodes.KEY_NUM_PLUS:
                    if (enableNavKeys) {
                        if (!sel.isNewRecord()) {
                            if (sel.isGrouped() && sel.isCollapsed())
                                stimateGrid.setExpanded(sel, true);
                        }
                    }
                    break;
            }

            if (newCell != null) {
                // Cleared so that onCellSelectionChange moves the view's focus to the new cell.
                setFocusCellCalled(false);
                if (!needLoad) {
                    // Moving within the same row changes only the highlighted cell, not the row
                    // selection. The row is compared with the record's current store row, since
                    // the stored one is -1 after updateSelection.
                    if (newCell.getRow() == r) {
                        selectCell(cellSelection.getModel(), newCell.getCol());
                    } else {
                        if(listStore.get(newCell.getRow()) != null) {
                            select(listStore.get(newCell.getRow()), newCell.getCol(), false);
                            // The row may already have been selected, in which case the call above
                            // keeps the other rows; the one-record range select then replaces the
                            // selection with just this record.
                            if (getSelectedItems().size() > 1 && selectionMode == SelectionMode.MULTI) {
                                select(listStore.get(newCell.getRow()).getIndex(), listStore.get(newCell.getRow()).getIndex(), false);
                            }
                        }

                    }

                    // Shift extends the range from the anchor to the new record, for example
                    // anchor 10 and new index 13 select records 10 to 13; without Shift, the new
                    // record becomes the anchor.
                    if (selectionMode == SelectionMode.MULTI && e.getShiftKey() && lastSelected != null) {
                        select(Math.min(getIndexOnSelectNoShift(), listStore.get(newCell.getRow()).getIndex()),
                                Math.max(getIndexOnSelectNoShift(), listStore.get(newCell.getRow()).getIndex()), false);
                    } else {
                        setIndexOnSelectNoShift(listStore.get(newCell.getRow()).getIndex());
                    }
                } else {
                    // Copied into a local so the callback can use it; the selection and anchor
                    // update happen only when the loaded record arrives.
                    int col = newCell.getCol();
                    stimateLoader.getRecord(newCell.getRow(), new BaseAsyncCallback<Record>() {
                        @Override
                        protected void success(Record result) {
                            select(result, col, false);
                            if (selectionMode == SelectionMode.MULTI && e.getShiftKey() && lastSelected != null) {
                                select(Math.min(getIndexOnSelectNoShift(), result.getIndex()),
                                        Math.max(getIndexOnSelectNoShift(), result.getIndex()), false);
                            } else {
                                setIndexOnSelectNoShift(result.getIndex());
                            }
                        }
                    });
                }
                // The browser's default action and propagation are stopped only when a target cell
                // was found.
                e.preventDefault();
                e.stopPropagation();
            }
        }
    }

    @Override
    protected void onKeyRight(NativeEvent e) {
    }

    @Override
    protected void onKeyUp(NativeEvent e) {
    }

    /**
     * Handles both left clicks and right mouse downs, which bindGrid passes in as row clicks.
     */
    protected void onRowClick(final RowClickEvent event) {
        if (Element.is(event.getEvent().getEventTarget())) {
            if (   !grid.getView().isSelectableTarget(Element.as(event.getEvent().getEventTarget()))
                || !isSelectable(event.getRowIndex(), event.getColumnIndex()))
                return;
        }
        // Ignored while the model is locked, and for any button other than left or right.
        if (isLocked() || event.getEvent().getButton() != NativeEvent.BUTTON_LEFT && event.getEvent().getButton() != NativeEvent.BUTTON_RIGHT) {
            return;
        }

        if (event.getRowIndex() == -1) {
            return;
        }

        final int rowIndex = event.getRowIndex();
        final int colIndex = event.getColumnIndex();
        setFocusCellCalled(false);
        // mouseDown stays true while this click changes the selection and is reset on every exit
        // path except the early returns above and the null-record return below.
        mouseDown = true;

        if (event.getEvent().getButton() == NativeEvent.BUTTON_RIGHT) {
            Record record = listStore.get(rowIndex);
            // A right click on an already selected row, outside SINGLE mode, keeps the whole
            // selection and only moves the highlight, lastSelected and the anchor.
            if (selectionMode != SelectionMode.SINGLE && record != null && isSelected(record)) {
                Record sel = listStore.get(rowIndex);
                selectCell(sel, colIndex);
                lastSelected = sel;
                setIndexOnSelectNoShift(sel.getIndex());
                mouseDown = false;
                return;
            } else {
                select(listStore.get(rowIndex), colIndex, false);
            }
        } else {
            Record sel = listStore.get(rowIndex);
            if (sel == null) {
                return;
            }
            selectCell(sel, colIndex);
            boolean isSelected = isSelected(sel);
            boolean isMeta = event.getEvent().getMetaKey() || event.getEvent().getCtrlKey();
            boolean isShift = event.getEvent().getShiftKey();

            // In MULTI mode, Ctrl or Meta toggles the record, a plain click on one of several
            // selected rows narrows the selection to it, and Shift selects from the anchor to the
            // clicked record through the loader; every branch except Shift moves the anchor.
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
                        setIndexOnSelectNoShift(sel.getIndex());
                        doDeselect(Collections.singletonList(sel), false);
                    } else if (isMeta) {
                        setIndexOnSelectNoShift(sel.getIndex());
                        doSelect(Collections.singletonList(sel), true, false);
                    } else if (isSelected && !isMeta && !isShift && selected.size() > 1) {
                        setIndexOnSelectNoShift(sel.getIndex());
                        doSelect(Collections.singletonList(sel), false, false);
                    } else if (isShift && lastSelected != null) {
                        // Orders the two indexes so the range select gets the smaller first, for
                        // example anchor 12 and click at 8 give 8 to 12.
                        int start, end;
                        if (getIndexOnSelectNoShift() < (sel).getIndex()) {
                            start = getIndexOnSelectNoShift();
                            end = (sel).getIndex();
                        } else {
                            start = (sel).getIndex();
                            end = getIndexOnSelectNoShift();
                        }
                        select(start, end, false);
                    } else if (!isSelected) {
                        setIndexOnSelectNoShift(sel.getIndex());
                        doSelect(Collections.singletonList(sel), false, false);
                    }
                    break;
            }
        }
        mouseDown = false;
    }

    @Override
    protected void onUpdate(Record model) {
        // Re-marks an updated selected row in the view before the base class handles the update.
        if (isSelected(model)) {
            onSelectChange(model, true);
        }
        super.onUpdate(model);
    }

    /**
     * Returns -1 when the loader has no id for the record; otherwise it returns the first
     * acceptable column found by walking forward from the current highlighted column, or from 0,
     * and 0 when the walk finds none.
     */
    private int getCell(Record model) {
        int col;
        if (stimateLoader.getRecordId(model) != null) {
            Grid.GridCell gridCell =  stimateGrid.walkCells(-1, cellSelection != null && cellSelection.getCell() >= 0 ? cellSelection.getCell() : 0, 1, callback);
            col = gridCell != null ? gridCell.getCol() : 0;
        } else {
            col = -1;
        }
        return col;
    }

    /**
     * Reads the base class's private Shift-range anchor through JSNI.
     */
    private native int getIndexOnSelectNoShift() /*-{
        return this.@com.sencha.gxt.widget.core.client.grid.GridSelectionModel::indexOnSelectNoShift;
    }-*/;

    private native void gridViewOnCellDeselect(GridView<?> view, int rowIndex, int colIndex) /*-{
        view.@com.sencha.gxt.widget.core.client.grid.GridView::onCellDeselect(II)(rowIndex, colIndex);
    }-*/;

    private native void gridViewOnCellSelect(GridView<?> view, int rowIndex, int colIndex) /*-{
        view.@com.sencha.gxt.widget.core.client.grid.GridView::onCellSelect(II)(rowIndex, colIndex);
    }-*/;

    private native boolean isFocusCellCalled() /*-{
        return this.@com.sencha.gxt.widget.core.client.grid.GridSelectionModel::focusCellCalled;
    }-*/;

    /**
     * The old cell is unhighlighted at its current store row, found with indexOf, because its
     * stored row can be stale or -1. Focus moves only once until focusCellCalled is cleared again.
     */
    private void onCellSelectionChange(CellSelection<Record> newCellSelection) {
        if (cellSelection != null) {
            gridViewOnCellDeselect(getGrid().getView(), listStore.indexOf(cellSelection.getModel()), cellSelection.getCell());
        }
        cellSelection = newCellSelection;
        if (cellSelection == null) {
            return;
        }
        if (!isFocusCellCalled()) {
            grid.getView().focusCell(newCellSelection.getRow(), newCellSelection.getCell(), true);
            setFocusCellCalled(true);
        }
        gridViewOnCellSelect(grid.getView(), newCellSelection.getRow(), newCellSelection.getCell());
    }

    private void onColumnHiddenChange(ColumnHiddenChangeEvent event) {
        if (cellSelection != null) {
            int columnIndex = cellSelection.getCell();
            // When the highlighted column becomes hidden, the highlight moves forward if the
            // column's subgroup still shows its column, otherwise backward, keeping the existing
            // row selection.
            if (grid.getColumnModel().isHidden(columnIndex)) {
                HeaderGroupConfig cg = stimateGrid.getColumnModel().getColumnSubGroup(columnIndex);
                Grid.GridCell newCell;
                if (cg != null && !stimateGrid.getColumnModel().isHidden(cg.getColumn())) {
                    newCell = grid.walkCells(0, columnIndex, 1, callback);
                    if (newCell != null) {
                        //set column selection on the new cell
                        select(cellSelection.getModel(), newCell.getCol(), true);
                    }
                }else {
                    newCell = grid.walkCells(0, columnIndex, -1, callback);
                    if (newCell != null) {
                        select(cellSelection.getModel(), newCell.getCol(), true);
                    }
                }
            }
        }
    }

    private void selectCell(Record item, int col) {
        // The row is the record's position in the loaded store, -1 when the record is not loaded.
        onCellSelectionChange(new CellSelection(item, listStore.indexOf(item), col));
    }

    private native void setFocusCellCalled(boolean focusCellCalled) /*-{
        this.@com.sencha.gxt.widget.core.client.grid.GridSelectionModel::focusCellCalled = focusCellCalled;
    }-*/;

    private native void setIndexOnSelectNoShift(int index) /*-{
        this.@com.sencha.gxt.widget.core.client.grid.GridSelectionModel::indexOnSelectNoShift = index;
    }-*/;
}
