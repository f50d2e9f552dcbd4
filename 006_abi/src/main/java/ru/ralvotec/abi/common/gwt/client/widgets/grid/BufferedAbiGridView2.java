/*
 * Renders a grid that keeps only a window of rows in the DOM, starting at viewIndex and as tall as
 * the visible area, and drives it from a separate thin scrolling div whose inner spacer is as tall
 * as the whole store. Scrolling, the mouse wheel, paging, selection and store changes compute a
 * new first row and hand it to a short delayed task, which clamps it and calls insertRows.
 * insertRows asks the model loader for any models in the window that are not loaded yet, fetching
 * a margin around it, and then clears and redraws the window. The ignoreLiveScroll flag is raised
 * around programmatic scrolling so the resulting scroll events do not start another redraw.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.DomHelper;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.Point;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.event.RefreshEvent;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnFooter;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.tips.ToolTip;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.events.BufferedDataDrewEvent;
import ru.ralvotec.abi.common.gwt.client.util.Mask;

public class BufferedAbiGridView2<M> extends AbiGridView<M> implements HasHandlers, HasPageScroll,
		BufferedDataDrewEvent.HasBufferedDataDrewEventHandlers {

	/**
	 * Refills the window after a visible row was removed; the grid is masked on the first delay
	 * call and stays masked until the redraw.
	 */
	private class RemoveRowTask extends DelayedTask {
		private boolean masked;

		@Override
		public void onExecute() {
			// If the store no longer reaches past the window end, the window moves back by the
			// rows now missing: viewIndex 88, 12 visible rows, 99 models and 11 rendered rows give
			// 99 > 99 false, so 88 - (12 - 11) = 87.
			int visibleRowCount = calcVisibleRowCount();
			viewIndex = ds.size() > viewIndex + visibleRowCount - 1 ? viewIndex : Math.max(0,
					viewIndex - (visibleRowCount - getRows().getLength()));
			// With an empty store nothing is redrawn, so the mask is removed here; otherwise
			// insertRowsInternal removes it after drawing.
			if (ds.size() == 0) {
				Mask.unmask(grid);
				masked = false;
			} else {
				insertRows(viewIndex, Math.min(viewIndex + visibleRowCount - 1, ds.size() - 1), false);
				masked = false;
			}
		}

		@Override
		public void delay(int delay) {
			if (!masked) {
				masked = true;
				Mask.mask(grid, "Загрузка данных...");
			}
			super.delay(delay);
		}
	}

	/**
	 * Coalesces window moves into one redraw 10 ms later; started stays true from scheduling until
	 * execution and makes getRow return null in between.
	 */
	private class UpdateRowTask extends DelayedTask {

		private int newViewIndex;
		private boolean isSelectCell;
		private boolean started;

		public UpdateRowTask() {
		}

		public boolean isStarted() {
			return started;
		}

		@Override
		public void onExecute() {
			// Cleared before updateRows so getRow works again while the new window is drawn and
			// the selection restored.
			started = false;
			updateRows(newViewIndex);
			isSelectCell = false;
			newViewIndex = -1;
		}

		public void setNewViewIndex(int newViewIndex) {
			// A different index replaces a pending one only if the pending move did not come from
			// a cell selection; when nothing is pending the request is always scheduled.
			if ((!isSelectCell && this.newViewIndex != newViewIndex) || !started) {
				this.newViewIndex = newViewIndex;
				delay(10);
				started = true;
			}
		}

		/**
		 * Used by cell selection: a different index replaces any pending one, and the flag then
		 * keeps plain scroll requests from replacing it before it runs.
		 */
		public void setNewViewIndex(int newViewIndex, boolean isSelectCell) {
			if (this.newViewIndex != newViewIndex || !started) {
				this.newViewIndex = newViewIndex;
				delay(10);
				started = true;
			}
			this.isSelectCell = isSelectCell;
		}
	}

	/**
	 * Store index of the first rendered row; DOM row i holds store row viewIndex + i.
	 */
	private int viewIndex = 0; // первая выводимая запись
	/**
	 * Fixed row height in pixels used by every scroll and window computation; the live scroller
	 * position is viewIndex * 26.
	 */
	private final int rowHeight = 26;

	/**
	 * Width of the live scroller; falls back to 16 px when the platform reports a zero scrollbar
	 * width.
	 */
	private final int barWidth = XDOM.getScrollBarWidth() == 0 ? 16 : XDOM.getScrollBarWidth() + 2;
	private final int horizontalBarWidth = XDOM.getScrollBarWidth() == 0 ? 16 : XDOM.getScrollBarWidth();

	private boolean isLastScrollUp = true;

	private XElement liveScroller = null;

	private int lastLiveScrollPosition = 0;
	/**
	 * While true, scroll events from the content scroller and the live scroller are not turned
	 * into window moves.
	 */
	private boolean ignoreLiveScroll = false;
	private HandlerManager handlerManager;
	private final int tipWidth = 120;

	private Point toolTipPoint;
	private ToolTip tip;

	/**
	 * Reports which models are loaded, loads missing ones asynchronously and merges them into the
	 * tree store.
	 */
	private final ModelLoader<M> modelLoader;

	// предварительная загрузка данных
	private final int prefetch = 25;
	/**
	 * Raised only while insertRowsInternal runs processRows.
	 */
	boolean doProcessRow = false;
	private final RemoveRowTask removeRowTask = new RemoveRowTask();
	private final UpdateRowTask updateRowTask = new UpdateRowTask();

	private final boolean usePrefetch = true;

	/**
	 * Scroll state saved before rows are torn down; only the first save is kept until
	 * restoreScroll consumes it.
	 */
	private Point lastScrollPoint;

	public BufferedAbiGridView2(ModelLoader<M> modelLoaderImpl, GridView.GridAppearance appearance) {
		super(appearance);
		this.modelLoader = modelLoaderImpl;
		setEmptyText("Данные не найдены");
		setColumnLines(true);
		setStripeRows(true);
		viewIndex = 0;
	}

	@Override
	public HandlerRegistration addBufferedDataDrewEventHandler(BufferedDataDrewEvent.BufferedDataDrewEventHandler handler) {
		return addHandler(BufferedDataDrewEvent.TYPE, handler);
	}

	/**
	 * For a row outside the window this schedules a window move and returns null, since the row
	 * has no element yet; rendered rows use the parent behavior.
	 */
	@Override
	public Point ensureVisible(int row, int col, boolean hscroll) {
		if (grid == null || !grid.isViewReady() || row < 0 || row >= ds.size()) {
			return null;
		}
		if (isRowVisible(row)) {
			return super.ensureVisible(row, col, hscroll);
		}
		int newViewIndex = calcViewIndex(row);
		// The direction decides whether the redrawn content is pulled to the top or aligned to the
		// bottom.
		isLastScrollUp = viewIndex >= newViewIndex;
		updateRowTask.setNewViewIndex(newViewIndex);
		return null;
	}

	public Point ensureVisible(M model) {
		return ensureVisible(ds.indexOf(model), 0, false);
	}

	// текущая страница нумеруется с единицы
	public String getRange() {
		return getRange(viewIndex);
	}

	/**
	 * Maps a store index to the rendered row by subtracting viewIndex, and returns null while a
	 * window move is pending because the DOM rows are about to be replaced.
	 */
	@Override
	public Element getRow(int row) {
		if (updateRowTask.isStarted()) {
			return null;
		}
		return super.getRow(row - viewIndex);
	}

	@Override
	public void refresh(boolean headerToo) {
		if (grid == null || !grid.isViewReady()) {
			return;
		}
		if (GXT.isIE()) {
			dataTableBody.removeChildren();
			dataTableSizingHead.removeChildren();
		} else {
			dataTableBody.setInnerHTML("");
			dataTableSizingHead.setInnerHTML("");
		}
		// отрисовывать только видимые строки
		DomHelper.insertHtml("afterBegin", dataTableSizingHead, renderHiddenHeaders(getColumnWidths()).asString());
		// Only rows viewIndex through viewIndex + visible - 1, clipped to the store end, are
		// rendered; with 100 models, viewIndex 95 and 12 visible rows that is 95 to 99.
		int visibleRowCount = calcVisibleRowCount();
		DomHelper.insertHtml("afterBegin", dataTableBody,
				renderRows(viewIndex, Math.min(viewIndex + visibleRowCount - 1, ds.size() - 1)).asString());
		dataTable.getStyle().setWidth(getTotalWidth(), Style.Unit.PX);

		if (headerToo) {
			sortState = null;
			getHeader().refresh();
			getHeader().setEnableColumnResizing(grid.isColumnResize());
			getHeader().setEnableColumnReorder(grid.isColumnReordering());
		}

		// Rows here are freshly rendered, so only rowindex properties are assigned and striping is
		// skipped.
		processRows(viewIndex, true);
		if (footer != null) {
			ComponentHelper.doDetach(footer);
			footer.getElement().removeFromParent();
		}

		if (cm.getAggregationRows().size() > 0) {
			footer = new ColumnFooter(grid, cm);
			renderFooter();
			if (grid.isAttached()) {
				ComponentHelper.doAttach(footer);
			}
		}

		updateHeaderSortState();
		applyEmptyText();
		grid.getElement().repaint();
		grid.fireEvent(new RefreshEvent());

		// Keeps the live scroller position matching the window after the DOM was rebuilt.
		setLiveScrollPosition(viewIndex * rowHeight);

		restoreSelect();
		if (grid.getStore().size() > 0)
			restoreScroll();
	}

	/**
	 * Rows outside the window have no element, so nothing is redrawn for them.
	 */
	@Override
	public void refreshRow(int row) {
		if (grid == null || !grid.isViewReady()) {
			return;
		}
		if (isRowVisible(row)) {
			M model = ds.get(row);
			if (model != null) {
				setFocusEnabled(false);
				removeRow(row);
				// Calls the parent insert directly, bypassing the loader check and the full window
				// redraw done by this class's insertRows.
				super.insertRows(row, row, true);
				Element rowElement = getRow(row);
				if (rowElement != null) {
					rowElement.setPropertyInt("rowindex", row);
				}
				setFocusEnabled(true);
			}
		}
	}

	@Override
	public void scrollPageDown() {
		// Requests are clamped in updateRows, so paging past either end stops at the first or last
		// full window.
		updateRowTask.setNewViewIndex(viewIndex + calcVisibleRowCount());
	}

	@Override
	public void scrollPageUp() {
		updateRowTask.setNewViewIndex(viewIndex - calcVisibleRowCount());
	}

	/**
	 * Unlike scrollContent, the flag is lowered synchronously here.
	 */
	public void scrollToTop() {
		setLiveScrollPosition(0);
		ignoreLiveScroll = true;
		scroller.setScrollLeft(0);
		scroller.setScrollTop(0);
		ignoreLiveScroll = false;

	}

	/**
	 * Returns how many pixels of the last partial row are hidden: a 300 px area holds 11 full rows
	 * (286 px), so the result is 26 - 14 = 12; an exact fit gives 0.
	 */
	private int calcRowHeightAdjust() {
		int rh = getRowHeight();
		int visibleHeight = getLiveScrollerHeight();
		int result = (int) Math.floor((double) visibleHeight / rh);
		int calcHeight = rh * result;
		return visibleHeight == calcHeight ? 0 : rh - (visibleHeight - calcHeight);
	}

	/**
	 * Centers the hint horizontally over the narrower of the columns and the body, and vertically
	 * over the grid.
	 */
	private void calcTipPoint() {
		toolTipPoint.setX(grid.getAbsoluteLeft()
				+ (Math.min(grid.getColumnModel().getTotalWidth(false), (body.getClientWidth())) - tipWidth) / 2);
		toolTipPoint.setY(grid.getAbsoluteTop() + grid.getElement().getClientHeight() / 2);
	}

	/**
	 * With viewIndex 10, 12 visible and 100 models: row 5 gives 5, row 30 gives 30 - 11 = 19 so it
	 * becomes the last visible row, row 95 gives 100 - 12 = 88, and rows 10 to 21 keep 10.
	 */
	private int calcViewIndex(int row) {
		if (row < viewIndex) {
			return row;
		}
		int visibleRowCount = calcVisibleRowCount();
		if (row > (viewIndex + (visibleRowCount - 1))) {
			if (row > ds.size() - visibleRowCount) {
				return ds.size() - visibleRowCount;
			} else {
				return row - (visibleRowCount - 1);
			}
		}
		return viewIndex;
	}

	/**
	 * Counts the partial bottom row too: 300 / 26 rounds up to 12; before the live scroller exists
	 * or while it has no height the result is 1.
	 */
	private int calcVisibleRowCount() {
		int rh = getRowHeight();
		int visibleHeight = getLiveScrollerHeight();
		if (rh == 0 || visibleHeight == 0) {
			return 1;
		}
		int vrc = (int) Math.ceil((double) visibleHeight / rh);
		return Math.max(vrc, 1);
	}

	private int getLiveScrollerHeight() {
		return liveScroller == null ? 0 : XElement.as(liveScroller).getHeight(true);
	}

	/**
	 * Builds a one-based "from - to" label: index 0, 12 visible and 5 models give "1 - 5"; an
	 * empty store gives null.
	 */
	private String getRange(int newViewIndex) {
		try {
			int i = newViewIndex;
			int to = Math.min(i + calcVisibleRowCount(), ds.size());
			if (to == 0)
				return null;
			return (i + 1) + " - " + to;
		} catch (Throwable t) {
			return null;
		}
	}

	private int getRowHeight() {
		return rowHeight;
	}

	/**
	 * Creates the tooltip and its point once, then recomputes the point on each call.
	 */
	private void initTip() {
		if (tip == null) {
			ToolTipConfig toolTipConfig = new ToolTipConfig();
			toolTipConfig.setShowDelay(50);
			toolTipConfig.setDismissDelay(500);
			toolTipConfig.setMinWidth(tipWidth);
			toolTipConfig.setMaxWidth(800);
			tip = new ToolTip(toolTipConfig);
			toolTipPoint = new Point(0, 0);
		}
		calcTipPoint();
	}

	/**
	 * After drawing: reindex and restripe rows, move the live scroller, align the content by
	 * scroll direction with events ignored, restore selection and horizontal scroll, notify
	 * listeners and drop the mask raised by updateRows or RemoveRowTask.
	 */
	private void insertRowsInternal(int firstRow, int lastRow, boolean isUpdate) {
		super.insertRows(firstRow, lastRow, isUpdate);
		doProcessRow = true;
		processRows(viewIndex, false);
		doProcessRow = false;
		setLiveScrollPosition(viewIndex * rowHeight);
		ignoreLiveScroll = true;
		pullContentUp(isLastScrollUp);
		ignoreLiveScroll = false;
		restoreSelect();
		restoreScroll();
		fireEvent(new BufferedDataDrewEvent());
		Mask.forceUnmask(grid);
	}

	private boolean isRowVisible(int rowIndex) {
		return rowIndex >= viewIndex && rowIndex < (viewIndex + calcVisibleRowCount());
	}

	private void positionLiveScroller() {
		liveScroller.setTop(headerElem.getOffsetHeight());
	}

	/**
	 * Moving down, the content is scrolled by the hidden part of the last row so the bottom row is
	 * whole; moving up, it is scrolled to 0 so the top row is whole.
	 */
	private void pullContentUp(boolean up) {
		int rowHeightAdjust = calcRowHeightAdjust();
		int position = getScroller().getScrollTop();
		if (!up && position != rowHeightAdjust) {
			scrollContent(rowHeightAdjust);
		} else if (up && position != 0) {
			scrollContent(0);
		}
	}

	private native void refreshFooter(ColumnFooter<M> footer) /*-{
	}-*/;

	/**
	 * Reads each rendered row's rowindex to find its model and clear the node's element references
	 * before the body is emptied.
	 */
	private void removeAllRows() {
		this.saveScrollPoint();
		NodeList<Element> rows = getRows();
		int rc = rows.getLength();

		for (int i = 0; i < rc; i++) {
			M model = ds.get(rows.getItem(i).getPropertyInt("rowindex"));
			Tree.TreeNode<M> node = this.findNode(model);
			if (node != null) {
				node.clearElements();
			}
		}

		if (hasRows()) {
			if (GXT.isIE()) {
				dataTableBody.removeChildren();
			} else {
				dataTableBody.setInnerHTML("");
			}
		}
	}

	private void resizeLiveScroller() {
		// Height is the grid less the header, less the horizontal bar when columns are wider than
		// the scroller, less the footer.
		int h = grid.getElement().getHeight(true) - headerElem.getHeight(true);
		if (cm.getTotalWidth() > scroller.getOffsetWidth()) {
			h -= horizontalBarWidth - 1;
		}
		if (footer != null) {
			h -= footer.getOffsetHeight();
		}
		liveScroller.setHeight(h, true);
		positionLiveScroller();
	}

	/**
	 * Redraw creates new elements, so selection styling is reapplied to selected models that are
	 * now rendered; those outside the window are skipped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void restoreSelect() {
		GridSelectionModel<M> sm = grid.getSelectionModel();
		if (sm instanceof CellSelectionModel) {
			CellSelection cell = ((CellSelectionModel) sm).getSelectCell();
			if (cell != null) {
				int rowIndex = ds.indexOf((M) cell.getModel());
				if (isRowVisible(rowIndex)) {
					focusCell(rowIndex, cell.getCell(), true);
					super.onCellSelect(rowIndex, cell.getCell());
				}
			}
			if (sm instanceof AbiMultiCellSelectionModel) {
				for (M item : sm.getSelectedItems()) {
					int rowIndex = ds.indexOf(item);
					if (rowIndex != -1) {
						if (isRowVisible(rowIndex)) {
							onRowSelect(rowIndex);
						}
					}
				}
			}
		} else {
			for (M item : sm.getSelectedItems()) {
				int rowIndex = ds.indexOf(item);
				if (rowIndex >= 0) {
					if (isRowVisible(rowIndex)) {
						onRowSelect(rowIndex);
					}
				}
			}
		}
	}

	/**
	 * The flag is lowered in a deferred command because the browser delivers the scroll event
	 * after this call returns; lowering it at once would let that event trigger a window move.
	 */
	private void scrollContent(Integer position) {
		ignoreLiveScroll = true;
		getScroller().setScrollTop(position);
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				ignoreLiveScroll = false;
			}
		});
	}

	private native void setFocusEnabled(boolean enabled) /*-{
	}-*/;

	/**
	 * Same deferred reset as scrollContent, applied to the live scroller.
	 */
	private void setLiveScrollPosition(Integer position) {
		ignoreLiveScroll = true;
		liveScroller.setScrollTop(position);
		Scheduler.get().scheduleDeferred(() -> {
				ignoreLiveScroll = false;
		});
	}

	/**
	 * Clamps to the last full window and then to 0, so a store shorter than the window starts at
	 * 0; with 100 models and 12 visible, a request for 95 becomes 88.
	 */
	private void updateRows(int newViewIndex) {
		int visibleRowCount = calcVisibleRowCount();
		if (newViewIndex > ds.size() - visibleRowCount) {
			newViewIndex = ds.size() - visibleRowCount;
		}
		if (newViewIndex < 0) {
			newViewIndex = 0;
		}
		ignoreLiveScroll = true;
		// The mask stays until insertRowsInternal removes it, which may be after an asynchronous
		// load.
		Mask.mask(grid, "Загрузка данных...");
		viewIndex = newViewIndex;
		insertRows(viewIndex, Math.min(viewIndex + visibleRowCount - 1, ds.size() - 1), true);
		ignoreLiveScroll = false;
	}

	private native void wheelSunk(XElement scroller) /*-{
		scroller.addEventListener((/Firefox/i.test(navigator.userAgent)) ? "DOMMouseScroll"
				: "mousewheel", function(evt) {
			evt.preventDefault();
			if (evt) {
				var delta = evt.wheelDelta ? evt.wheelDelta / 120 : -evt.detail / 3;
				if (delta) {
					if (navigator.appVersion.indexOf("Mac") !== -1) {
					} else {
					}
				}
			}
		}, true);
	}-*/;

	/**
	 * Draws the window, sizes the live scroller and its spacer, and restores the horizontal
	 * scroll; also used to rebuild after column changes.
	 */
	protected void afterRender() {
		int visibleRowCount = calcVisibleRowCount();
		DomHelper.insertHtml("afterBegin", dataTableBody,
				renderRows(viewIndex, Math.min(viewIndex + visibleRowCount - 1, ds.size() - 1)).asString());
		dataTable.getStyle().setWidth(getTotalWidth(), Style.Unit.PX);
		processRows(viewIndex, false);
		if (GXT.isSafari() || GXT.isChrome() || GXT.isIE()) {
			repaintGrid();
		}
		if (footer != null) {
			if (grid.getLazyRowRender() > 0) {
				refreshFooter(footer);
			}
		}
		applyEmptyText();
		resizeLiveScroller();
		updateScrollerHeight();

		restoreScroll();

		initTip();
	}

	@Override
	protected void calculateVBar(boolean force) {
		if (force) {
			resize();
		}
	}

	protected int getScrollAdjust() {
		return scrollOffset;
	}

	@Override
	protected void handleComponentEvent(Event ge) {
		int type = ge.getTypeInt();
		EventTarget t = ge.getEventTarget();
		// Scroll events from the content scroller are dropped before the parent sees them while
		// the flag is raised.
		if (Element.is(t) && type == Event.ONSCROLL) {
			if (scroller.isOrHasChild(Element.as(t))) {
				if (ignoreLiveScroll) {
					return;
				}
			}
		}
		super.handleComponentEvent(ge);
		if (ignoreLiveScroll) {
			return;
		}
		if (!Element.is(t)) {
			return;
		}
		Element target = Element.as(t);

		if (type == Event.ONMOUSEWHEEL && scroller.isOrHasChild(target)) {
			// A wheel step moves the live scroller by whole rows; its own scroll event then
			// performs the window move.
			int v = ge.getMouseWheelVelocityY() * getRowHeight();
			isLastScrollUp = v <= 0;
			liveScroller.setScrollTop(liveScroller.getScrollTop() + v);

		} else if (type == Event.ONSCROLL && liveScroller.isOrHasChild(target)) {
			// Direction comes from the previous position, and the index is rounded up: scrollTop
			// 60 gives ceil(60 / 26) = 3.
			ge.stopPropagation();
			ge.preventDefault();
			syncScroll();
			isLastScrollUp = lastLiveScrollPosition > liveScroller.getScrollTop();
			lastLiveScrollPosition = liveScroller.getScrollTop();
			int newViewIndex = (int) Math.ceil((double) liveScroller.getScrollTop() / getRowHeight());
			if (newViewIndex != viewIndex) {
				updateRowTask.setNewViewIndex(newViewIndex);
				showScrollHint(newViewIndex);
			}
		}
	}

	/**
	 * If any model in firstRow..lastRow is unloaded, all unloaded models from 25 rows before to 25
	 * after, clipped to the store, are loaded in one call and the window is drawn in the callback;
	 * otherwise it is drawn at once.
	 */
	@Override
	protected void insertRows(final int firstRow, final int lastRow, final boolean isUpdate) {
		if (lastRow < firstRow) {
			return;
		}
		boolean needLoad = false;

		for (int i = firstRow; i <= lastRow; i++) {
			M model = ds.get(i);
			if (!modelLoader.isModelLoaded(model)) {
				needLoad = true;
				break;
			}
		}

		if (needLoad) {
			int firstRowPrefetch = Math.max(0, firstRow - (usePrefetch ? prefetch : 0));
			int lastRowPrefetch = Math.min(ds.size(), lastRow + (usePrefetch ? prefetch : 0));
			List<M> unloadedModels = new ArrayList<M>();
			// The upper bound is exclusive: with lastRow 21 and 100 models the scan stops at index
			// 45.
			for (int i = firstRowPrefetch; i < lastRowPrefetch; i++) {
				M model = ds.get(i);
				if (!modelLoader.isModelLoaded(model)) {
					unloadedModels.add(model);
				}
			}
			modelLoader.loadModels(unloadedModels, new BaseAsyncCallback<List<M>>() {
				@Override
				protected void success(List<M> result) {
					for (M model : result) {
						modelLoader.merge(treeStore.findModel(model), model);
					}
					removeAllRows();
					insertRowsInternal(firstRow, lastRow, isUpdate);
				}
			});
		} else {
			removeAllRows();
			insertRowsInternal(firstRow, lastRow, isUpdate);
		}
	}

	/**
	 * Inserts below the window only change the spacer height; inserts into or above it redraw at
	 * the current viewIndex.
	 */
	@Override
	protected void onAdd(List<M> models, int index) {
		if (grid == null || !grid.isViewReady()) {
			return;
		}
		updateScrollerHeight();
		if (!hasRows() && index == 0) {
			updateRowTask.setNewViewIndex(0);
		} else {
			int startRow = index - viewIndex;
			if (startRow > calcVisibleRowCount() - 1) {
				return;
			}
			updateRowTask.setNewViewIndex(viewIndex);
		}
	}

	/**
	 * A cell outside the window first moves the window; restoreSelect selects the cell once the
	 * rows are drawn.
	 */
	@Override
	protected void onCellSelect(int row, int col) {
		int newViewIndex = calcViewIndex(row);
		if (newViewIndex != viewIndex) {
			isLastScrollUp = viewIndex >= newViewIndex;
			updateRowTask.setNewViewIndex(newViewIndex, true);
		} else {
			super.onCellSelect(row, col);
		}
	}

	@Override
	protected void onClear(StoreClearEvent<M> se) {
		viewIndex = 0;
		lastScrollPoint = null;
		super.onClear(se);
		syncScroll();
	}

	/**
	 * A visible row is removed at once and the window refilled 30 ms later; a removal above the
	 * window shifts viewIndex down by one so the same models stay on screen, and removals below
	 * only shrink the spacer.
	 */
	@Override
	protected void onRemove(M m, int index, boolean isUpdate) {
		if (isRowVisible(index)) {
			updateScrollerHeight();
			Tree.TreeNode<M> node = this.findNode(m);
			if (node != null) {
				node.clearElements();
			}
			if (grid != null && grid.isViewReady())
				super.removeRow(index);
			removeRowTask.delay(30);
		} else {
			updateScrollerHeight();
			if (index < viewIndex) {
				viewIndex--;
				processRows(viewIndex, false);
				setLiveScrollPosition(viewIndex * rowHeight);
			}
		}
	}

	@Override
	protected void onUpdate(ListStore<M> store, List<M> models) {
		super.onUpdate(store, models);
	}

	/**
	 * Callers pass viewIndex as startRow, since DOM index i - viewIndex must start at 0; stripes
	 * follow the store index so they stay stable while the window moves.
	 */
	protected void processRows(int startRow, boolean skipStripe) {
		if (ds.size() < 1) {
			updateScrollerHeight();
			return;
		}
		skipStripe = skipStripe || !isStripeRows();
		NodeList<Element> rows = getRows();
		String cls = styles.rowAlt();
		for (int i = startRow, len = rows.getLength(); i < len + startRow; i++) {
			Element row = rows.getItem(i - viewIndex);
			row.setPropertyInt("rowindex", i);
			if (!skipStripe) {
				// Zero-based store rows 1, 3, 5 and so on get the alternate class.
				boolean isAlt = (i + 1) % 2 == 0;
				boolean hasAlt = row.getClassName() != null && row.getClassName().indexOf(cls) != -1;

				if (isAlt != hasAlt) {
					if (isAlt) {
						row.addClassName(cls);
					} else {
						row.removeClassName(cls);
					}
				}
			}

		}

	}

	@Override
	protected void removeRow(int row) {
		M model = ds.get(row);
		Tree.TreeNode<M> node = this.findNode(model);
		if (node != null) {
			node.clearElements();
		}

		if (grid != null && grid.isViewReady())
			super.removeRow(row);
	}

	/**
	 * Hides the native vertical scrollbar and replaces it with an absolutely positioned div at the
	 * right edge whose spacer gives it the full store height.
	 */
	@Override
	protected void renderUI() {
		super.renderUI();

		handlerManager = new HandlerManager(this);

		scroller.getStyle().setOverflowY(Style.Overflow.HIDDEN);

		liveScroller = grid.getElement()
				.insertFirst(
						"<div style='position: absolute; right: 0px; overflow-y: scroll; overflow-x: hidden;z-index: 1;width: "
								+ barWidth + "px;'><div style='width: " + barWidth + "px;'>&nbsp;</div></div>");

		positionLiveScroller();

		liveScroller.addEventsSunk(Event.ONSCROLL);
		body.addEventsSunk(Event.ONMOUSEWHEEL);

	}

	/**
	 * Compares rendered rows before the resize with rows that fit now and, if they differ, moves
	 * the window back when the store cannot fill it, using the same rule as RemoveRowTask.
	 */
	@Override
	protected void resize() {
		int oldVisibleRowCount = getRows().getLength();
		super.resize();
		scroller.setWidth(grid.getOffsetWidth() - getScrollAdjust(), true);
		resizeLiveScroller();
		initTip();
		isLastScrollUp = true;
		int visibleRowCount = calcVisibleRowCount();
		int dsDize = ds.size();
		if (dsDize == 0)
			return;
		if (visibleRowCount != oldVisibleRowCount) {
			int newViewIndex = ds.size() > viewIndex + visibleRowCount - 1 ? viewIndex : Math.max(0, viewIndex
					- (visibleRowCount - oldVisibleRowCount));
			updateRowTask.setNewViewIndex(newViewIndex);
		}
	}

	/**
	 * Relies on initTip having run, which afterRender and resize do.
	 */
	protected void showScrollHint(int newViewIndex) {
		tip.getToolTipConfig().setBodyText("Записи: " + getRange(newViewIndex));
		tip.update(tip.getToolTipConfig());
		if (!tip.isAttached()) {
			tip.showAt(toolTipPoint);
		}
	}

	@Override
	protected void updateAllColumnWidths() {
		super.updateAllColumnWidths();
		removeAllRows();
		afterRender();
	}

	/**
	 * Column visibility changes alter row markup, so the window is rebuilt from scratch.
	 */
	@Override
	protected void updateColumnHidden(int index, boolean hidden) {
		this.saveScrollPoint();
		super.updateColumnHidden(index, hidden);
		removeAllRows();
		afterRender();
	}

	@Override
	protected void updateColumnWidth(int col, int width) {
		super.updateColumnWidth(col, width);
		resizeLiveScroller();
	}

	/**
	 * Spacer height is (size - 1) * 26, so 100 models give 2574 px.
	 */
	protected void updateScrollerHeight() {
		int h = (ds.size() - 1) * getRowHeight();
		StringBuilder sb = new StringBuilder();
		sb.append("<div style=\"width: ");
		sb.append(barWidth);
		sb.append("px; height:");
		sb.append(h);
		sb.append("px;\"></div>");

		liveScroller.setInnerHTML(sb.toString());
	}

	private void saveScrollPoint() {
		if (this.lastScrollPoint == null) {
			this.lastScrollPoint = this.getScrollState();
		}
	}

	private void restoreScroll() {
		if (this.lastScrollPoint != null) {
			this.restoreScroll(this.lastScrollPoint);
			this.lastScrollPoint = null;
		}
	}

	/**
	 * Only the horizontal offset is restored; the vertical position follows viewIndex through the
	 * live scroller.
	 */
	@Override
	protected void restoreScroll(Point state) {
		scroller.setScrollLeft(state.getX());
		this.syncScroll();
	}

	/**
	 * Saving before the move lets the next redraw return to the same horizontal offset.
	 */
	@Override
	protected void onColumnMove(int newIndex) {
		this.saveScrollPoint();
		super.onColumnMove(newIndex);
	}

}
