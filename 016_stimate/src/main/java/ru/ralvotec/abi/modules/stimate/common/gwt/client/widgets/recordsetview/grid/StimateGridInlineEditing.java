/*
 * Adapts inline cell editing to a StimateGrid by layering selection, focus and resize handling on
 * the shared base editor. setEditableGrid wires a resize listener that marks whether a resize
 * happened during an edit, and the next onScroll reads that mark to either move the open editor or
 * run the normal scroll handling. startEditing and onEnter drive the edit lifecycle from keyboard
 * and code, and both keep the grid's cell selection as the source for which cell is edited.
 * Several private fields of the GXT and base editing classes are reached through JSNI accessors,
 * because this class needs to read or set them directly.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.GXTLogConfiguration;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.event.BeforeStartEditEvent;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.selection.CellSelection;

import java.util.logging.Logger;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.gateway.refbook.model.Record;

public class StimateGridInlineEditing extends AbiGridInlineEditing<Record> {
    /**
     * Used only for finest-level traces, and each trace is guarded by the GXT logging switch.
     */
    private static Logger logger = Logger.getLogger(StimateGridInlineEditing.class.getName());

    private StimateGrid stimateGrid;
    private boolean resizeOnEdit;
    /**
     * Registration of the resize listener on the current grid; kept so the listener can be removed
     * when the grid is replaced.
     */
    private HandlerRegistration rhr;

    public StimateGridInlineEditing(StimateGrid editableGrid) {
        super(editableGrid);
    }

    @Override
    public void setEditableGrid(Grid<Record> editableGrid) {
        // The old registration is removed first so that a grid being replaced no longer updates
        // resizeOnEdit for this editor.
        if (rhr != null) {
            rhr.removeHandler();
            rhr = null;
        }
        super.setEditableGrid(editableGrid);
        // The cast requires a StimateGrid; any other Grid subclass fails here with a
        // ClassCastException.
        stimateGrid = (StimateGrid) editableGrid;
        if (stimateGrid != null) {
            // Copies the view's tree column into the base class's private field, which is not
            // reachable from Java here.
            setTreeColumn(stimateGrid.getView().getTreeColumn());
            // Records whether an editor was open when the grid resized, so that the next onScroll
            // repositions the editor instead of handling a user scroll.
            rhr = stimateGrid.addResizeHandler(e -> resizeOnEdit = isEditing());
        }
    }

    @Override
    public void startEditing(final Grid.GridCell cell) {
        // Nothing happens unless the grid is attached, the cell is given, the row has a record and
        // the column has an editor.
        if (getEditableGrid() != null && getEditableGrid().isAttached() && cell != null) {
            ColumnConfig<Record, ?> c = columnModel.getColumn(cell.getCol());
            Record value = getEditableGrid().getStore().get(cell.getRow());
            if (value != null && getEditor(c) != null) {
                BeforeStartEditEvent<Record> ce = new BeforeStartEditEvent<>(cell);
                fireEvent(ce);
                // A cancelled BeforeStartEditEvent stops here, before the selection or the cell's
                // look has changed.
                if (ce.isCancelled()) {
                    return;
                }

                stimateGrid.getSelectionModel().select(value, cell.getCol(), false);

                Element elem = getEditableGrid().getView().getCell(cell.getRow(), cell.getCol());
                // Hides the cell's rendered content so that it does not show through around the
                // editor placed over it.
                elem.getFirstChildElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
                if (GXTLogConfiguration.loggingIsEnabled()) {
                    logger.finest("startEditing call cancelEditing, ignoreScroll true, ensure visible");
                }

                // Closes any editor that is already open before the new one starts.
                cancelEditing();

                // Raised before ensureVisible, because the scrolling that call may cause would
                // otherwise reach onScroll.
                ignoreScroll = true;
                getEditableGrid().getView().ensureVisible(cell.getRow(), cell.getCol(), true);
                doStartEditing(cell);
            }
        }
    }

    protected void onEnter(NativeEvent evt) {
        if (GXTLogConfiguration.loggingIsEnabled()) {
            logger.finest("onEnter");
        }
        // A pending ignore-Enter flag in the GXT base is used up once: Enter only returns focus to
        // the grid.
        if (isIgnoreNextEnter()) {
            setIgnoreNextEnter(false);
            focusGrid();
            return;
        }
        if (activeCell != null) {
            if (GXTLogConfiguration.loggingIsEnabled()) {
                logger.finest("onEnter activeCell not null (enter key no value change), cancel edit");
            }
            ColumnConfig<Record, ?> c = columnModel.getColumn(activeCell.getCol());
            IsField<?> f = getEditor(c);
            // Enter is left to TextArea editors and does not end their edit.
            if (f instanceof TextArea) {
                if (GXTLogConfiguration.loggingIsEnabled()) {
                    logger.finest("onEnter editor type TextArea so ignoring");
                }
                return;
            }
            // The editor is closed through cancelEditing, with focus set to return to the grid
            // once it is done.
            setFocusOnComplete(true);
            cancelEditing();

        } else {
            Grid.GridCell cell = getSelectedCell();
            if (cell != null) {
                // With no editor open, Enter on a selected cell opens an editor there, and the
                // browser's default action is suppressed.
                evt.preventDefault();
                startEditing(cell);
            }
        }
    }

    @Override
    protected void onScroll(ScrollEvent event) {
        // A scroll that follows a resize during editing only moves the editor and clears the flag;
        // the open edit is left as it is.
        if (resizeOnEdit) {
            repositionEditor();
            resizeOnEdit = false;
        } else {
            setFocusOnComplete(true);
            super.onScroll(event);
        }
    }

    public Grid.GridCell getSelectedCell() {
        CellSelection<Record> cell = stimateGrid.getSelectionModel().getCellSelection();
        // The row is looked up in the store: a refresh keeps the selected cell with row -1.
        return cell != null ? new Grid.GridCell(getEditableGrid().getStore().indexOf(cell.getModel()), cell.getCell()) : null;
    }

    /**
     * JSNI read of the base class's private tree column field.
     */
    private native ColumnConfig<Record, ?> getTreeColumn() /*-{
        return this.@ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing::treeColumn;
    }-*/;

    /**
     * JSNI read of the GXT editor's private ignoreNextEnter flag, which onEnter consumes.
     */
    private native boolean isIgnoreNextEnter() /*-{
        return this.@com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing::ignoreNextEnter;
    }-*/;

    /**
     * Repositions the editor after a resize so that it stays visible.
     */
    private void repositionEditor() {
        // Deferred so that the measurements are taken after the browser has applied the resize
        // layout.
        Scheduler.get().scheduleDeferred(() -> {
            if (activeCell != null) {
                Record m = getEditableGrid().getSelectionModel().getSelectedItem();
                GridView<Record> view = getEditableGrid().getView();
                Element row = view.getRow(m);
                int rowIndex = view.findRowIndex(row);
                int col = activeCell.getCol();
                // The active cell is rebuilt from the selected record's row element, because the
                // row index may have shifted.
                activeCell = new Grid.GridCell(rowIndex, col);
                view.getCell(activeCell.getRow(), col).getFirstChildElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
                int left = 0;
                // Left offset is the sum of the widths of the visible columns before the edited
                // one; for example, widths 100, 80 (hidden) and 50 with col 3 give 150.
                for (int i = 0; i < col; i++) {
                    if (!columnModel.isHidden(i)) {
                        left += columnModel.getColumnWidth(i);
                    }
                }
                // The top is measured relative to the grid body, so the editor lines up with the
                // row inside the scrolled body.
                getEditor(columnModel.getColumn(col)).asWidget().getElement().<XElement>cast().setLeftTop(left, row.getAbsoluteTop() - view.getBody().getAbsoluteTop());
            }

        });
    }

    /**
     * JSNI write of the GXT editor's focusOnComplete flag, which decides whether the grid gets
     * focus back when editing ends.
     */
    private native void setFocusOnComplete(boolean focusOnComplete) /*-{
        this.@com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing::focusOnComplete = focusOnComplete;
    }-*/;

    private native boolean setIgnoreNextEnter(boolean ignoreNextEnter) /*-{
        return this.@com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing::ignoreNextEnter = ignoreNextEnter;
    }-*/;


    /**
     * JSNI write of the base class's private tree column field, used by setEditableGrid.
     */
    private native void setTreeColumn(ColumnConfig<Record, ?> treeColumn) /*-{
        this.@ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing::treeColumn = treeColumn;
    }-*/;
}
