/*
 * A cell selection model for AbiGrid that skips hidden, RowExpander and NotSelectableColumnConfig
 * columns, and turns cell selection changes into row-level SelectionChangedEvent and
 * SelectionEvent. A left or right mouse down selects the clicked cell, but not on the tree joint
 * or a row expander. If the clicked column can't be selected, the current column is kept on the
 * new row. Keyboard navigation walks cells through the shared callback, and numpad plus and minus
 * expand or collapse tree nodes. While super.selectCell runs, empty cell selection events are held
 * back, so the row-level handler does not see them.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.event.CellMouseDownEvent;
import com.sencha.gxt.widget.core.client.event.XEvent;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.RowExpander;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.selection.CellSelectionChangedEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.List;

public class AbiCellSelectionModel<M> extends CellSelectionModel<M> {

	/**
	 * Decides selectability by column only; the row of the cell is never looked at.
	 */
	public class AbiSelectionModelCallback extends GridSelectionModel.SelectionModelCallback {

		public AbiSelectionModelCallback(GridSelectionModel<?> sm) {
			super(sm);
		}

		public boolean isSelectable(int cell) {
			// Uses row 0 only because the column decides the answer.
			return isSelectable(new Grid.GridCell(0, cell));
		}

		@Override
		public boolean isSelectable(Grid.GridCell cell) {
			ColumnConfig<M, Object> cc = grid.getColumnModel().getColumn(cell.getCol());
			// A cell is selectable only when its column is visible and is neither a RowExpander
			// nor a NotSelectableColumnConfig.
			return !grid.getColumnModel().isHidden(cell.getCol()) && !(cc instanceof RowExpander) && !(cc instanceof NotSelectableColumnConfig);
		}
	}

	/**
	 * One instance shared by the mouse handling, selectCell and keyboard walking, so all three
	 * apply the same column rules.
	 */
	final private SelectionModelCallback callback = new AbiSelectionModelCallback(this);
	/**
	 * True only while super.selectCell runs; fireEvent reads it to drop empty cell selection
	 * events.
	 */
	private boolean ignoreNullSelectionEvent;

	/**
	 * Creates a new AbiCellSelectionModel that also fires row-level selection events.
	 */
	public AbiCellSelectionModel() {
		super();
		addCellSelectionChangedHandler(new com.sencha.gxt.widget.core.client.selection.CellSelectionChangedEvent.CellSelectionChangedHandler<M>() {
			private List<M> lastSelection;

			@Override
			public void onCellSelectionChanged(CellSelectionChangedEvent<M> event) {
				// Reduces the selected cells to their distinct models in first-seen order; for
				// example, cells (row 1, col 0) and (row 1, col 2) give one model.
				List<M> selection = new ArrayList<M>();
				for (CellSelection<M> cellSelection : event.getSelection()) {
					if (!selection.contains(cellSelection.getModel())) {
						selection.add(cellSelection.getModel());
					}
				}
				// Row-level events fire only when the model list changes, using element-wise list
				// equality, so moving between cells of the same row fires nothing.
				if (lastSelection == null || !selection.equals(lastSelection)) {
					lastSelection = selection;
					ensureHandlers().fireEvent(new SelectionChangedEvent(selection));
					if (selection.size() > 0) {
						// SelectionEvent carries the first selected model, or null when the
						// selection is empty.
						SelectionEvent.fire(AbiCellSelectionModel.this, selection.get(0));
					}
					else {
						SelectionEvent.fire(AbiCellSelectionModel.this, null);
					}
				}
			}
		});
	}

	protected void handleMouseDown(CellMouseDownEvent event) {
		XEvent e = event.getEvent().cast();
		if ((e.getButton() == NativeEvent.BUTTON_LEFT || e.getButton() == NativeEvent.BUTTON_RIGHT) && !isLocked()) {
			EventTarget eventTarget = event.getEvent().getEventTarget();
			// The grid is cast to AbiGrid because the lookup needs findNode and the tree view.
			AbiGrid<M> agrid = (AbiGrid<M>) grid;
			if (Element.is(eventTarget)) {
				M m = agrid.getStore().get(agrid.getView().findRowIndex(Element.as(eventTarget)));
				if (m != null) {
					Tree.TreeNode<M> node = agrid.findNode(m);
					if (node != null) {
						Element jointEl = agrid.getTreeView().getJointElement(node);
						ColumnConfig<M, Object> cc = grid.getColumnModel().getColumn(event.getCellIndex());
						// Clicks on a node's joint element, or in a RowExpander column, leave the
						// selection unchanged.
						if ((jointEl == null || !jointEl.isOrHasChild(Element.as(eventTarget))) && !(cc instanceof RowExpander)) {

							if (!callback.isSelectable(new Grid.GridCell(event.getRowIndex(), event.getCellIndex()))) {
								// On an unselectable column the row still changes, but the current
								// column, or 0 with no selection, is kept; selectCell then moves
								// right if that column is also unselectable.
								final int c = (selection == null) ? 0 : selection.getCell();
								selectCell(event.getRowIndex(), c);
							}
							else {
								selectCell(event.getRowIndex(), event.getCellIndex());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void selectCell(int row, int cell) {
		// With 4 columns where columns 1 and 2 can't be selected, selectCell(r, 1) recurses to 2
		// and then selects column 3. If no selectable column lies to the right, nothing is
		// selected.
		if (!callback.isSelectable(new Grid.GridCell(row, cell))) {
			// Non-selectable columns are skipped to the right recursively, stopping at the last
			// column.
			if (cell + 1 < grid.getColumnModel().getColumnCount()) {
				selectCell(row, cell + 1);
			}
		}
		else {
			if (grid != null) {
				// The flag brackets only the super call, so empty events fired while it replaces
				// the selection are dropped.
				ignoreNullSelectionEvent = true;
				super.selectCell(row, cell);
				ignoreNullSelectionEvent = false;
			}
		}
	}

	@Override
	public void fireEvent(GwtEvent<?> event) {
		// Passes every event except a CellSelectionChangedEvent with an empty selection while the
		// flag is set.
		if (!ignoreNullSelectionEvent || !(event instanceof CellSelectionChangedEvent) || !((CellSelectionChangedEvent) event).getSelection().isEmpty())
			super.fireEvent(event);
	}

	@Override
	public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<M> selectionChangedHandler) {
		// Registered on the same handler bus that the constructor's handler fires row events into.
		return ensureHandlers().addHandler(SelectionChangedEvent.getType(), selectionChangedHandler);
	}

	public com.google.gwt.event.shared.HandlerRegistration addSelectionHandler(SelectionHandler<M> handler) {
		return ensureHandlers().addHandler(SelectionEvent.getType(), handler);
	}

	protected void onKeyPress(NativeEvent e) {
		// Tree keys are checked before the target filter and the navigation below, and they return
		// once they expand or collapse a node.
		if (selection != null && grid instanceof TreeGrid) {
			TreeGrid<M> treeGrid = (TreeGrid<M>) grid;
			M model = grid.getStore().get(selection.getRow());
			if (!treeGrid.isLeaf(model)) {
				// The numpad plus and minus expand or collapse the selected non-leaf tree node.
				if (e.getKeyCode() == KeyCodes.KEY_NUM_PLUS && !treeGrid.isExpanded(model)) {
					treeGrid.setExpanded(model, true);
					e.stopPropagation();
					e.preventDefault();
					return;
				}
				else if (e.getKeyCode() == KeyCodes.KEY_NUM_MINUS && treeGrid.isExpanded(model)) {
					treeGrid.setExpanded(model, false);
					e.stopPropagation();
					e.preventDefault();
					return;
				}
			}

		}

		// Keys from targets the grid view marks as not selectable are left alone.
		if (Element.is(e.getEventTarget()) && !grid.getView().isSelectableTarget(Element.as(e.getEventTarget()))) {
			return;
		}

		// With nothing selected, any key selects the first selectable cell found walking forward
		// from (0, 0).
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
			case KeyCodes.KEY_DOWN:
				newCell = grid.walkCells(r + 1, c, 1, callback);
				break;
			case KeyCodes.KEY_UP:
				newCell = grid.walkCells(r - 1, c, -1, callback);
				break;
			case KeyCodes.KEY_LEFT:
				newCell = grid.walkCells(r, c - 1, -1, callback);
				break;
			case KeyCodes.KEY_RIGHT:
				newCell = grid.walkCells(r, c + 1, 1, callback);
				break;
			case KeyCodes.KEY_TAB:
				if (e.getShiftKey()) {
					newCell = grid.walkCells(r, c - 1, -1, callback);
				}
				else {
					newCell = grid.walkCells(r, c + 1, 1, callback);
				}
				break;
			case KeyCodes.KEY_HOME:
				// Home and End work only with nav keys on and without Ctrl: Home walks forward
				// from column 0, End walks backward from the last column.
				if (enableNavKeys && !e.getCtrlKey()) {
					newCell = grid.walkCells(selection.getRow(), 0, 1, callback);
				}
				break;
			case KeyCodes.KEY_END:
				if (enableNavKeys && !e.getCtrlKey()) {
					newCell = grid.walkCells(selection.getRow(), grid.getColumnModel().getColumnCount() - 1, -1, callback);
				}
				break;
		}

		// The key is consumed only when a target cell was found; otherwise it keeps propagating.
		if (newCell != null) {
			selectCell(newCell.getRow(), newCell.getCol());
			e.preventDefault();
			e.stopPropagation();
		}
	}
}
