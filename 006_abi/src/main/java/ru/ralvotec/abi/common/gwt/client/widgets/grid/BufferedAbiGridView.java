/*
 * Implements virtual scrolling for a tree-backed grid. The full flattened list of visible tree
 * rows is kept in constDs, and only a window of visibleRowCount rows starting at viewIndex is
 * copied into the displayed store ds. A separate absolutely positioned scrollbar div
 * (liveScroller) replaces the body's own vertical scrolling; its inner div is totalCount *
 * rowHeight pixels tall, and changes to its scrollTop are turned into whole-row deltas that move
 * viewIndex. Each window change calls loadModels, which asks the grid's ModelLoader for rows not
 * yet loaded, plus a prefetch margin, and queues requests made while a load is running. Expand and
 * collapse rebuild the list in tempDs and then copy it into constDs, and programmatic scrolling
 * sets ignoreScroll until the next deferred command.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Point;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.tips.ToolTip;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.events.CellHighlightedEvent;
import ru.ralvotec.abi.common.gwt.client.util.Mask;

public  class BufferedAbiGridView<M> extends AbiGridView<M> implements HasHandlers

 {

	/**
	 * Index in constDs of the first row shown in ds, so the window is [viewIndex, viewIndex +
	 * visibleRowCount).
	 */
	private int viewIndex = 0;
	private final int rowHeight = 26;
	/**
	 * Falls back to 16 pixels when XDOM reports a zero scrollbar width, and otherwise adds 2
	 * pixels to the measured width.
	 */
	private final int barWidth = XDOM.getScrollBarWidth() == 0 ? 16 : XDOM.getScrollBarWidth() + 2;
	private XElement liveScroller = null;
	/**
	 * measureRowHeight starts true and is cleared by measureRowHeight() once a rendered row
	 * exists.
	 */
	private boolean adjustScrollHeight, measureRowHeight = true;
	/**
	 * Pixels of the partly visible last row that stick out below the view; pullContentUp(false)
	 * scrolls the content by this amount.
	 */
	private int rowHeightAdjust;
	/**
	 * liveScroller scrollTop that was last processed; onScrollImpl compares it with the current
	 * scrollTop to get the row delta.
	 */
	private int scrollPosition = 0;
	private int visibleRowCount = 0;
	private boolean isViewReady = false;
	/**
	 * Remainder of scrollTop modulo the row height, dropped in onScrollImpl so that movement snaps
	 * to whole rows.
	 */
	private int correction = 0;
	private HandlerManager handlerManager;
	private final int tipWidth = 120;
	private int currentScrollPosition = 0;
	/**
	 * True while loaded models are merged into the tree store; loadModels and reconfigure return
	 * early then, so refreshes caused by the merge start no new load or relayout.
	 */
	private boolean isTreeUpdate = false;
	private ToolTipConfig toolTipConfig;
	private Point toolTipPoint;
	private ToolTip tip;
	/**
	 * Alignment of the content scroller: true keeps its top at 0, false shifts it by
	 * rowHeightAdjust so the bottom row is fully visible.
	 */
	private boolean pullUp = true;
	private final int prefetch = 25;
	/**
	 * Models whose load was requested while another load was running; newest first, capped at
	 * loadQueueLimit.
	 */
	private final List<M> loadQueue = new ArrayList<M>();
	private boolean updatingHeader;
	private final int loadQueueLimit = 100;
	private boolean loading = false;

	/**
	 * resizing blocks re-entry into resize() while ds is rebuilt; ignoreScroll makes
	 * handleComponentEvent drop wheel and scroll events.
	 */
	protected boolean resizing = false, ignoreScroll = false;

	public BufferedAbiGridView(GridView.GridAppearance appearance) {
		super(appearance);
	}

	/**
	 * constDs is the full flattened row list, tempDs is the working copy that expand and collapse
	 * edit, and buffDs is scratch space for load batches and the window.
	 */
	protected List<M> constDs = new ArrayList<M>(), buffDs = new ArrayList<M>(), tempDs = new ArrayList<M>();
	public final GridView.GridStateStyles states = super.states;

	protected ListStore<M> getDs() {
		return this.ds;
	}

	/**
	 * For each loaded model that has a match in the tree store, merges the loaded data into the
	 * stored instance; models with no match are skipped.
	 */
	private void treeStoreModelReplace(List<M> models) {
		for (M m : models) {
			M mm = treeStore.findModel(m);
			if (mm != null)
				getBgrid().getModelLoader().merge(treeStore.findModel(m), m);
		}
	}

	private void setViewIndex(Integer viewIndex) {
		this.viewIndex = viewIndex;
	}

	protected Integer getViewIndex() {
		return viewIndex;
	}

	/**
	 * Returns 0 until renderUI has created the scroller.
	 */
	private int getLiveScrollerHeight() {
		return liveScroller == null ? 0 : ((XElement) liveScroller.cast()).getHeight(true);
	}

	public int getRowHeight() {
		return rowHeight;
	}

	protected int getRowHeightAdjust() {
		return rowHeightAdjust;
	}

	/**
	 * Example with rh 26 and visibleHeight 200: result 7, calcHeight 182, so the adjust is 26 - 18
	 * = 8. When the height is an exact multiple of the row height, the adjust is 0.
	 */
	private void calcRowHeightAdjust() {
		int rh = getRowHeight();
		int visibleHeight = getLiveScrollerHeight();
		int result = (int) Math.floor((double) visibleHeight / (double) rh);
		int calcHeight = rh * result;
		rowHeightAdjust = visibleHeight == calcHeight ? 0 : rh - (visibleHeight - calcHeight);
	}

	protected List<M> getConstDs() {
		return constDs;
	}

	/**
	 * Callers edit in the order restoreDs, change tempDs, setConstDs, so constDs changes in one
	 * step.
	 */
	private void setConstDs() {
		constDs.clear();
		constDs.addAll(tempDs);
	}

	protected void restoreDs() {
		tempDs.clear();
		tempDs.addAll(constDs);
	}

	/**
	 * Builds a batch of queued models plus unloaded rows of the window. Only if that batch is
	 * non-empty are unloaded prefetch rows around the window added and a load started, or pushed
	 * to the queue while another load runs. On success the data is merged into the tree store and
	 * the shown rows. A deferred step then drains the queue, ensures a selection, re-highlights
	 * and unmasks. cutList runs synchronously either way, so the window is shown before the data
	 * arrives.
	 */
	private void loadModels() {
		if (constDs.size() == 0 || isTreeUpdate)
			return;
		buffDs.clear();
		if (loadQueue.size() > 0) {
			buffDs.addAll(loadQueue);
			loadQueue.clear();
		}
		int finish = Math.min(getViewIndex() + getVisibleRowCount(), constDs.size());
		ModelLoader<M> ml = getBgrid().getModelLoader();
		for (int i = getViewIndex(); i < finish; i++)
			if (!ml.isModelLoaded(constDs.get(i))) {
				buffDs.add(constDs.get(i));
			}
		if (buffDs.size() > 0) {
			// Example: viewIndex 10, 20 visible rows and 100 rows in total give a prefetch range
			// of 0 to 55.
			int from = Math.max(getViewIndex() - prefetch, 0);
			int to = Math.min(getViewIndex() + getVisibleRowCount() + prefetch, constDs.size());
			for (int i = from; i < to; i++)
				if (!ml.isModelLoaded(constDs.get(i)) && !buffDs.contains(constDs.get(i))) {
					buffDs.add(constDs.get(i));
				}
			// During a running load the batch goes to the front of the queue; the deferred command
			// after that load calls loadModels again to pick it up.
			if (loading) {
				addToLoadQueue(buffDs);
			} else if (buffDs.size() > 0) {
				loading = true;
				Mask.mask(getBgrid(), "Загрузка данных");
				getBgrid().getModelLoader().loadModels(buffDs, new BaseAsyncCallback<List<M>>() {
					@Override
					public void failure(Throwable caught) {
						Log.error(caught.getMessage());
						loading = false;
						Mask.forceUnmask(getBgrid());
					}

					@Override
					public void success(List<M> result) {
						// isTreeUpdate stops the store merges from re-entering loadModels or
						// reconfigure.
						isTreeUpdate = true;
						treeStoreModelReplace(result);
						isTreeUpdate = false;
						applyNewData(result);
						loading = false;
						// Deferred so that row refreshes from applyNewData finish before the queue
						// is drained and the selection is re-applied.
						Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
							public void execute() {
								if (loadQueue.size() > 0)
									loadModels();
								// With nothing selected, selects the first cell of the window.
								if (grid.getSelectionModel().getSelectedItem() == null)
									((BufferedAbiCellSelectionModel<M>) grid.getSelectionModel()).selectCell(0, 0);
								selectCell();
								pullContentUp(pullUp);
								Mask.unmask(getBgrid());
							}
						});
					}
				});
			}
		}
		// Shows the new window at once, whether or not a load was started.
		cutList();
	}

	/**
	 * Merges each loaded model into its instance in ds and redraws that row; models that left the
	 * window since the request are skipped here but were already merged into the tree store.
	 */
	private void applyNewData(List<M> data) {
		for (M m : data) {
			M mm = ds.findModel(m);
			if (mm != null) {
				getBgrid().getModelLoader().merge(mm, m);
				refreshRow(ds.indexOf(mm));
			}
		}
	}

	/**
	 * Replaces ds with constDs[viewIndex .. viewIndex + visibleRowCount). resizing makes resize()
	 * return during the store change, and preventScrollToTopOnRefresh is set around addAll.
	 */
	private void cutList() {
		buffDs.clear();
		int finish = Math.min(getViewIndex() + getVisibleRowCount(), constDs.size());
		for (int i = getViewIndex(); i < finish; i++) {
			buffDs.add(constDs.get(i));
		}
		resizing = true;
		ds.clear();
		if (ds.size() == 0) {
			preventScrollToTopOnRefresh = true;
			ds.addAll(buffDs);
			preventScrollToTopOnRefresh = false;
		}
		resizing = false;
		selectCell();
		pullContentUp(pullUp);
	}

	/**
	 * New models go to the front and the tail is trimmed, so the oldest requests are dropped
	 * first. Example: 90 queued plus 20 new makes 110, and the last 10 are removed.
	 */
	private void addToLoadQueue(List<M> m) {
		if (m != null) {
			loadQueue.addAll(0, m);
			while (loadQueue.size() > loadQueueLimit)
				loadQueue.remove(loadQueue.size() - 1);
		}
	}

	private native void wheelSunk(XElement element);

	/**
	 * Hides the body scroller's native vertical scrollbar and inserts liveScroller as the first
	 * child of the grid element. Scroll events are sunk on liveScroller and wheel events on the
	 * body's parent so handleComponentEvent receives them.
	 */
	protected void renderUI() {
		super.renderUI();
		handlerManager = new HandlerManager(this);
		scroller.getStyle().setOverflowY(Style.Overflow.HIDDEN);
		liveScroller = ((XElement) grid.getElement().insertFirst(
				"<div style='position: absolute; right: 0px; overflow-y: scroll; overflow-x: hidden;z-index: 1;width: "
						+ barWidth + "px;'><div style='width: " + barWidth + "px;'>&nbsp;</div></div>").cast());
		positionLiveScroller();
		liveScroller.addEventsSunk(Event.ONSCROLL);
		((XElement) body.getParentElement().cast()).addEventsSunk(Event.ONMOUSEWHEEL);
	}

	/**
	 * Centres the tip over the visible part of the columns at half the grid height. Example: left
	 * 100, total column width 800, client width 600 gives x = 100 + (600 - 120) / 2 = 340.
	 */
	private void initTip() {
		toolTipConfig = new ToolTipConfig();
		toolTipConfig.setShowDelay(50);
		toolTipConfig.setDismissDelay(500);
		toolTipConfig.setMinWidth(tipWidth);
		tip = new ToolTip(toolTipConfig);
		toolTipPoint = new Point(0, 0);
		toolTipPoint.setX(getBgrid().getAbsoluteLeft()
				+ (Math.min(getBgrid().getColumnModel().getTotalWidth(false), body.getClientWidth()) - tipWidth) / 2);
		toolTipPoint.setY(getBgrid().getAbsoluteTop() + getBgrid().getElement().getClientHeight() / 2);
	}

	private void showScroll() {
		liveScroller.show();
		((XElement) body.getParentElement().cast()).addEventsSunk(Event.ONMOUSEWHEEL);
	}

	private void hideScroll() {
		liveScroller.hide();
		DOM.sinkEvents(body.getParentElement(), DOM.getEventsSunk(body.getParentElement()) & ~Event.ONMOUSEWHEEL);
	}

	private void positionLiveScroller() {
		// Places the custom scrollbar directly below the header.
		liveScroller.setTop(headerElem.getOffsetHeight());
	}

	public Integer getScrollTop() {
		return liveScroller.getScrollTop();
	}

	/**
	 * A wheel event over the data table moves liveScroller by velocity times the row height, for
	 * example 3 * 26 = 78 pixels. Scroll events from inside liveScroller are stopped from
	 * propagating. Both are ignored while ignoreScroll is set or when the target is not an
	 * element.
	 */
	protected void handleComponentEvent(Event ge) {
		super.handleComponentEvent(ge);
		int type = ge.getTypeInt();
		EventTarget t = ge.getEventTarget();
		if (isIgnoreScroll() || !Element.is(t))
			return;
		final Element target = Element.as(t);
		if (type == Event.ONMOUSEWHEEL) {
			if (dataTable.isOrHasChild(target)) {
				int v = ge.getMouseWheelVelocityY() * getRowHeight();
				liveScroller.setScrollTop(liveScroller.getScrollTop() + v);
			}
		} else if (type == Event.ONSCROLL) {
			if (((XElement) liveScroller.cast()).isOrHasChild(target)) {
				ge.stopPropagation();
				ge.preventDefault();
			}
		}
	}

	/**
	 * The inner div's height sets liveScroller's scroll range to the full list: 1000 rows give
	 * 26000 pixels.
	 */
	protected void updateScrollerHeight() {
		int height = getTotalCount() * getRowHeight();
		StringBuilder sb = new StringBuilder();
		sb.append("<div style=\"width: ");
		sb.append(barWidth);
		sb.append("px; height:");
		sb.append(height);
		sb.append("px;\"></div>");
		liveScroller.setInnerHTML(sb.toString());
	}

	/**
	 * Returns -1 when no row is rendered yet, and leaves measureRowHeight set.
	 */
	protected int measureRowHeight() {
		Element row = getRow(0);
		if (row != null) {
			measureRowHeight = false;
			return row.getOffsetHeight();
		}
		return -1;
	}

	/**
	 * Removes from tempDs the rows between the collapsed parent and its last visible descendant,
	 * then clamps viewIndex so the window does not run past the end. Example: 30 rows, 20 visible
	 * and viewIndex 15 give a viewIndex of 10. Scroll events are ignored during the update.
	 */
	public void collapse(Tree.TreeNode<M> node) {
		resizing = true;
		setIgnoreScroll(true);
		M p = node.getModel();
		M lc = treeStore.getLastChild(p);
		if (lc != null) {
			restoreDs();
			int start = tempDs.indexOf(p);
			if (start != -1) {
				int end = findLastOpenChildIndex(lc);
				for (int i = end; i > start; i--) {
					tempDs.remove(i);
				}
				setConstDs();
				if (getViewIndex() + getVisibleRowCount() > constDs.size()) {
					setViewIndex(Math.max(constDs.size() - getVisibleRowCount(), 0));
				}
				loadModels();
			}
		}
		tree.refresh(p);
		updateScrollerHeight();
		setScrollPosition(liveScroller.getScrollTop());
		resizing = false;
		setIgnoreScroll(false);
	}

	/**
	 * Climbs from the model to the nearest ancestor with a next sibling; the row before that
	 * sibling in tempDs is the subtree's last row. With no such ancestor the subtree runs to the
	 * end of the list. tempDs must be current, which is why collapse calls restoreDs first.
	 */
	protected int findLastOpenChildIndex(M model) {
		assert treeStore.indexOf(model) != -1;
		M outer = model;
		M nextSibling = treeStore.getNextSibling(outer);
		while (nextSibling == null) {
			outer = treeStore.getParent(outer);
			if (outer == null) {
				break;
			}
			nextSibling = treeStore.getNextSibling(outer);
		}
		if (outer == null) {
			return tempDs.size() - 1;
		}
		return tempDs.indexOf(nextSibling) - 1;
	}

	/**
	 * After the scroll height grows, restores liveScroller to the saved scroll position.
	 */
	public void expand(Tree.TreeNode<M> node) {
		resizing = true;
		restoreDs();
		innerExpand(node);
		setConstDs();
		loadModels();
		updateScrollerHeight();
		liveScroller.setScrollTop(getScrollPosition());
		resizing = false;
	}

	/**
	 * Inserts all children right after the parent, then recurses into expanded children, so each
	 * child's descendants land between that child and its next sibling.
	 */
	private void innerExpand(Tree.TreeNode<M> node) {
		M p = node.getModel();
		List<M> children = treeStore.getChildren(p);
		if (children.size() > 0) {
			int idx = tempDs.indexOf(p);
			tempDs.addAll(idx + 1, children);
			Tree.TreeNode<M> cn;
			for (M child : children) {
				cn = findNode(child);
				if (cn != null && cn.isExpanded())
					innerExpand(cn);
			}
		}
	}

	/**
	 * Returns at once when already resizing. updatingHeader turns calculateVBar and scrollToTop
	 * into no-ops. The selected cell is saved before reconfigure and scrolled back into view
	 * afterwards, and the finally block clears both flags even on an exception.
	 */
	protected void resize() {
		if (resizing)
			return;
		resizing = true;
		updatingHeader = true;
		try {
			super.resize();
			if (body != null && isViewReady() && dataTable != null) {
				BufferedAbiGrid<M> rGrid = getBgrid();
				final M selected = rGrid.getSelectionModel().getSelectedItem();
				CellSelection<M> cell = ((BufferedAbiCellSelectionModel<M>)getBgrid().getSelectionModel()).getSelectCell();
				reconfigure();
				if (cell != null) {
					scrollToCell(getDs().indexOf(selected), cell.getCell(), false, false);
				}

			}

		} finally {
			resizing = false;
			updatingHeader = false;
		}
	}

	protected void calculateVBar(boolean force) {
		if (updatingHeader)
			return;
		super.calculateVBar(force);
	}

	public int getVisibleRowCount() {
		return visibleRowCount;
	}

	/**
	 * Rounds up so a partly visible row counts: 200 / 26 gives 8.
	 */
	private int calcVisibleRowCount() {
		int rh = getRowHeight();
		int visibleHeight = getLiveScrollerHeight();
		if (rh != 0) {
			return (int) Math.ceil((double) (visibleHeight) / (double) rh);
		}
		return -1;
	}

	/**
	 * Grid height minus the header, minus the horizontal scrollbar when shown, minus the footer.
	 */
	private void resizeLiveScroller() {
		int h = ((XElement) grid.getElement().cast()).getHeight(true) - headerElem.getHeight(true);
		if (isHorizontalScrollBarVisible()) {
			h -= barWidth - 3;
		}
		if (footer != null) {
			h -= footer.getOffsetHeight();
		}
		liveScroller.setHeight(h, true);
	}

	protected boolean isHorizontalScrollBarVisible() {
		return cm.getTotalWidth() > scroller.getOffsetWidth();
	}

	protected int getScrollPosition() {
		return scrollPosition;
	}

	protected void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	protected void setVisibleRowCount(int visibleRowCount) {
		this.visibleRowCount = visibleRowCount;
	}

	protected boolean isIgnoreScroll() {
		return ignoreScroll;
	}

	protected void setIgnoreScroll(boolean ignoreScroll) {
		this.ignoreScroll = ignoreScroll;
	}

	protected BufferedAbiGrid<M> getBgrid() {
		return (BufferedAbiGrid<M>) grid;
	}

	protected boolean isViewReady() {
		return isViewReady;
	}

	protected void setViewReady(boolean isViewReady) {
		this.isViewReady = isViewReady;
	}

	protected void init() {
		setViewIndex(0);
		setScrollPosition(0);
		setCurrentScrollPosition(0);
		setEmptyText("Данные не найдены");
		grid.getSelectionModel().deselectAll();
	}

	/**
	 * The order matters: scroller height, liveScroller size, row count from that size, viewIndex
	 * clamp, loading, then layout and row adjust. Example clamp: 100 rows, 8 visible and viewIndex
	 * 95 give 91.
	 */
	protected void reconfigure() {
		if (isTreeUpdate)
			return;
		updateScrollerHeight();
		resizeLiveScroller();
		setVisibleRowCount(calcVisibleRowCount());
		if (getViewIndex() + getVisibleRowCount() > constDs.size()) {
			setViewIndex(Math.max(constDs.size() - getVisibleRowCount() - 1, 0));
		}
		pullUp = true;
		initTip();
		loadModels();
		super.resize();
		scroller.setWidth(grid.getOffsetWidth() - getScrollAdjust(), true);
		positionLiveScroller();
		calcRowHeightAdjust();
	}

	/**
	 * Starts from the root items and then expands, in tempDs, each root the grid reports as
	 * expanded. Iterating constDs is possible because only tempDs changes in the loop.
	 */
	protected void calcDs() {
		getConstDs().clear();
		if (treeStore.getRootCount() == 0)
			return;
		getConstDs().addAll(treeStore.getRootItems());
		restoreDs();
		BufferedAbiGrid<M> bgrid = getBgrid();
		for (M model : constDs) {
			if (bgrid.isExpanded(model)) {
				innerExpand(bgrid.findNode(model));
			}
		}
		setConstDs();

	}

	/**
	 * When the selected model is outside the window, moves the window just far enough to show it.
	 * Example below: scrollIndex 10, 8 visible, item at 30, so the target is 31 and delta = 10 + 8
	 * - 31 = -13. viewIndex goes to 23 and the slider to (31 - 8) * 26. Above, or with firstRow,
	 * the item becomes the top row.
	 */
	private void scrollToCell(int rowIndex, final int colIndex, final boolean hscroll, boolean firstRow) {
		BufferedAbiCellSelectionModel<M> csm = (BufferedAbiCellSelectionModel<M>) grid.getSelectionModel();
		M item = csm.getSelectedItem();
		if(item != null && 
				!getDs().getAll().contains(item)){
					M m = treeStore.findModel(item);
			if (m != null) {
				int index = getConstDs().indexOf(m);
				int delta = 0;
				int scrollIndex = getScrollPosition() / getRowHeight();
				boolean isSelectedAbove = getScrollPosition() > index * getRowHeight() || firstRow;
				if (isSelectedAbove) {
					if (!firstRow)
						index = index - 1;
					index = Math.min(index, constDs.size() - getVisibleRowCount());
					delta = scrollIndex - index;
				} else {
					index = index + 1;
					delta = scrollIndex + getVisibleRowCount() - index;
				}
				setCurrentScrollPosition(getScrollTop());
				doScroll(delta);
				if (isSelectedAbove)
					moveScrollSlider(index * getRowHeight());
				else
					moveScrollSlider((index - ds.size()) * getRowHeight());
				setScrollPosition(liveScroller.getScrollTop());
				rowIndex = getDs().indexOf(m);
			}
		}
		super.focusCell(rowIndex, colIndex, hscroll);
	}

	
	
	/**
	 * Always passes firstRow, so an off-window selected row is brought to the top of the window.
	 */
	public void focusCell(int rowIndex, final int colIndex, final boolean hscroll) 

	 {

		scrollToCell(rowIndex, colIndex, hscroll, true);

	}

	
	/**
	 * Suppresses header-driven vbar and scroll-to-top during the column update; past the middle of
	 * the list, the content is aligned to the bottom. The slider and scrollPosition are then
	 * resynced to viewIndex.
	 */
	protected void updateColumnHidden(int index, boolean hidden) {
		updatingHeader = true;
		super.updateColumnHidden(index, hidden);
		selectCell();
		updatingHeader = false;
		if (getViewIndex() > getConstDs().size() / 2) {
			pullContentUp(false);
		}
		moveScrollSlider(getViewIndex() * getRowHeight());
		setScrollPosition(getScrollTop());
	}

	/**
	 * Re-highlights the selected cell at its current window index, but only when the selected
	 * model is inside the window.
	 */
	private void selectCell() {
		BufferedAbiCellSelectionModel<M> csm = (BufferedAbiCellSelectionModel<M>) grid.getSelectionModel();
		M item = csm.getSelectedItem();
		if (item != null && getDs().getAll().contains(item))
			onCellSelect(getDs().indexOf(item), csm.getSelectCell().getCell());
	}

	
	/**
	 * The event carries the row index within the window, not within constDs.
	 */
	protected void onCellSelect(int row, int col) {
		super.onCellSelect(row, col);
		fireEvent(new CellHighlightedEvent(row));
	}

	/**
	 * Example: scrollPosition 260 and scrollTop 330 give a correction of 18, a snapped position of
	 * 312, and delta = (260 - 312) / 26 = -2, so the window moves two rows down.
	 */
	protected void onScrollImpl() {
		if (getScrollPosition() == getScrollTop()) {
			return;
		}
		setCurrentScrollPosition(getScrollTop());
		correction = getCurrentScrollPosition() % getRowHeight();
		setCurrentScrollPosition(getCurrentScrollPosition() - correction);
		int delta = (getScrollPosition() - getCurrentScrollPosition()) / getRowHeight();
		doScroll(delta);
		if (delta != 0)
			selectCell();
		tip.removeToolTip();
	}

	/**
	 * A positive delta moves the window up; viewIndex is clamped at 0. The direction of the last
	 * scroll picks the alignment, and loading happens only when rows moved.
	 */
	protected void doScroll(Integer delta) {
		setViewIndex(Math.max(0, getViewIndex() - delta));
		if ((getScrollPosition() - getScrollTop()) > 0) {
			pullUp = true;
		} else if ((getScrollPosition() - getScrollTop()) < 0) {
			pullUp = false;
		}
		pullContentUp(pullUp);
		if (delta != 0)
			loadModels();
		if (delta != 0) {
			setScrollPosition(getCurrentScrollPosition());
		} else {
			setScrollPosition(getScrollTop());
		}
	}

	/**
	 * Sets the content scroller only when it is not already at the target offset.
	 */
	private void pullContentUp(boolean up) {
		int position = getScroller().getScrollTop();
		if (!up && position != getRowHeightAdjust()) {
			scrollContent(getRowHeightAdjust());
		} else if (up && position != 0) {
			scrollContent(0);
		}
	}

	/**
	 * Sets ignoreScroll so handleComponentEvent drops events until the next deferred command runs,
	 * which covers the scroll this setScrollTop triggers.
	 */
	private void moveScrollSlider(Integer position) {
		ignoreScroll = true;
		liveScroller.setScrollTop(position);
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
				ignoreScroll = false;
			}
		});
	}

	private void scrollContent(Integer position) {
		ignoreScroll = true;
		getScroller().setScrollTop(position);
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
				ignoreScroll = false;
			}
		});
	}

	/**
	 * Down on the last visible row, or Up on the first, shifts the window one row and reselects
	 * the same window index, which now holds the neighbouring model. PageDown moves by the lesser
	 * of the visible count and the rows left: 100 rows, viewIndex 85 and 8 visible give 7.
	 * Ctrl+End and Ctrl+Home jump to the end and the start.
	 */
	protected void keyNavScroll(NativeEvent event) {
		if (grid.getSelectionModel() instanceof BufferedAbiCellSelectionModel<?>) {
			CellSelectionModel<M> csm = (CellSelectionModel<M>) grid.getSelectionModel();
			M model = csm.getSelectedItem();
			int index = getDs().indexOf(model);
			int indexConstDs = getConstDs().indexOf(model);
			int code = event.getKeyCode();
			setCurrentScrollPosition(getScrollTop());
			if (KeyCodes.KEY_DOWN == code && index > (getDs().size() / 2)) {
				pullContentUp(false);
			}
			if (KeyCodes.KEY_DOWN == code && index == (getVisibleRowCount() - 1) && indexConstDs < getConstDs().size() - 1) {
				doScroll(-1);
				moveScrollSlider(getCurrentScrollPosition() + getRowHeight());
				csm.selectCell(index, csm.getSelectCell().getCell());
			}
			if (KeyCodes.KEY_UP == code && index <= (getDs().size() / 2)) {
				pullContentUp(true);
			}
			if (KeyCodes.KEY_UP == code && index == 0 && indexConstDs > 0) {
				doScroll(1);
				moveScrollSlider(getCurrentScrollPosition() - getRowHeight());
				csm.selectCell(0, csm.getSelectCell().getCell());
			}
			if (KeyCodes.KEY_PAGEDOWN == code && getViewIndex() + getVisibleRowCount() < getConstDs().size()) {
				int count = Math.min(getVisibleRowCount(), getConstDs().size() - (getViewIndex() + getVisibleRowCount()));
				doScroll(-1 * count);
				if (index == 0) {
					pullUp = true;
				} else {
					pullUp = false;
				}
				pullContentUp(pullUp);
				moveScrollSlider(getCurrentScrollPosition() + (getRowHeight() * count));
				csm.selectCell(index, csm.getSelectCell().getCell());
			}
			if (KeyCodes.KEY_PAGEUP == code && getViewIndex() > 0) {
				int count = Math.min(getVisibleRowCount(), getViewIndex());
				doScroll(count);
				if (index == ds.size() - 1) {
					pullUp = false;
				} else {
					pullUp = true;
				}
				pullContentUp(pullUp);
				moveScrollSlider(getCurrentScrollPosition() - (getRowHeight() * count));
				csm.selectCell(index, csm.getSelectCell().getCell());
			}
			if (KeyCodes.KEY_END == code && event.getCtrlKey()) {
				int count = getConstDs().size() - (getViewIndex() + getVisibleRowCount());
				doScroll(-1 * Math.max(count, 0));
				pullUp = false;
				pullContentUp(pullUp);
				moveScrollSlider(getRowHeight() * getConstDs().size());
				csm.selectCell(Math.min(getVisibleRowCount() - 1, getConstDs().size() - 1), csm.getSelectCell().getCell());
			}
			if (KeyCodes.KEY_HOME == code && event.getCtrlKey()) {
				doScroll(getViewIndex());
				pullUp = true;
				pullContentUp(pullUp);
				moveScrollSlider(0);
				csm.selectCell(0, csm.getSelectCell().getCell());
			}
			setScrollPosition(liveScroller.getScrollTop());
		}
	}

	protected int getCurrentScrollPosition() {
		return currentScrollPosition;
	}

	protected void setCurrentScrollPosition(int currentScrollPosition) {
		this.currentScrollPosition = currentScrollPosition;
	}

	/**
	 * Shows the record-range tip only after the slider has moved at least one row from the last
	 * processed position.
	 */
	protected void showScrollHint() {
		int delta = (int) Math.floor((getScrollPosition() - getScrollTop()) / getRowHeight());
		if (delta == 0)
			return;
		toolTipConfig.setBodyText("Записи: " + getRange());
		tip.update(toolTipConfig);
		if (!tip.isAttached()) {
			tip.showAt(toolTipPoint);
		}
	}

	/**
	 * A width change can show or hide the horizontal scrollbar, which changes the liveScroller
	 * height.
	 */
	protected void updateColumnWidth(int col, int width) {
		super.updateColumnWidth(col, width);
		resizeLiveScroller();

	}

	/**
	 * Does nothing while updatingHeader is set, so header rebuilds inside resize and
	 * updateColumnHidden do not reset the view.
	 */
	public void scrollToTop() {
		if (updatingHeader)
			return;
		scroller.setScrollTop(0);
		scroller.setScrollLeft(0);
		return;
	}

	public HandlerRegistration addCellHighlightedEventHandler(CellHighlightedEvent.CellHighlightedEventHandler handler) {
		return super.addHandler(CellHighlightedEvent.getType(), handler);
	}

	protected int getScrollAdjust() {
		return  scrollOffset;
	}

	/**
	 * Counts every row in the flattened list, not only the window.
	 */
	public Integer getTotalCount() {
		return getConstDs().size();
	}

	public Integer getIndexOf(Object model) {
		return getConstDs().indexOf(model);
	}

	/**
	 * 1-based range from the slider position: scrollTop 260, 8 visible and 100 total give "11 -
	 * 18". Returns null for an empty list or on any exception.
	 */
	public String getRange() {
		try {
			int i = getScrollTop() / getRowHeight();
			int to = Math.max(0, Math.min(getVisibleRowCount(), getTotalCount()));
			if (to == 0)
				return null;
			return (i + 1) + " - " + (i + to);
		} catch (Throwable t) {
			return null;
		}
	}

	

}
