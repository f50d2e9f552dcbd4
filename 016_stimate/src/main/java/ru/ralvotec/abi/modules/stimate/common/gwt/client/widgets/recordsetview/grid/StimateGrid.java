/*
 * Grid of Record rows with tree-style expand and collapse, buffered loading and cell selection,
 * plus the event plumbing around them. The constructor builds a StimateGridView for the tree
 * column, installs a StimateGridCellSelectionModel and disables two window-level caches; the
 * overridden getters rely on those exact types. Clicks are routed so a click on a grouped row's
 * joint toggles it through setExpanded, which fires the cancellable before-events and then the
 * expand or collapse events. While attached, the grid listens to the page-wide paste manager and
 * re-fires pastes focused inside it as GridPasteEvent.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.event.BeforeCollapseItemEvent;
import com.sencha.gxt.widget.core.client.event.BeforeExpandItemEvent;
import com.sencha.gxt.widget.core.client.event.CollapseItemEvent;
import com.sencha.gxt.widget.core.client.event.ExpandItemEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.tree.Tree;

import jsinterop.base.Js;

import ru.ralvotec.abi.common.gwt.client.events.HeaderFilterClickEvent;
import ru.ralvotec.abi.common.gwt.client.events.HeaderMarkerClickEvent;
import ru.ralvotec.abi.common.gwt.client.events.HeaderResizeEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.tree.AbiTreeAppearance;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DownArrowKeydownInGridOnLastRowEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;

public class StimateGrid extends Grid<Record> implements
        HeaderFilterClickEvent.HasHeaderFilterClickEventHandlers,
        BeforeCollapseItemEvent.HasBeforeCollapseItemHandlers<Record>,
        CollapseItemEvent.HasCollapseItemHandlers<Record>,
        BeforeExpandItemEvent.HasBeforeExpandItemHandlers<Record>,
        ExpandItemEvent.HasExpandItemHandlers<Record>,
        FastSearchEvent.HasFastSearchEventHandlers,
        FastSearchStateChangedEvent.HasFastSearchStateChangedEventHandlers,
        DownArrowKeydownInGridOnLastRowEvent.HasDownArrowKeydownInGridOnLastRowEventHandlers,
		HeaderMarkerClickEvent.HasHeaderMarkerClickEventHandlers,
		HeaderResizeEvent.HasHeaderResizeEventHandlers,
		GridPasteEvent.HasGridPasteEventHandlers {
    /**
     * walkCells bounds rows by this loader's total size rather than by the store's size.
     */
    private StimateBufferedLoader stimateLoader;
    /**
     * Clicks seen since the current delay window opened; reset to zero when the delayed task runs.
     */
    private int clickCount = 0;
    /**
     * Non-null only while a 200 ms click window is open; fireEventToCell uses it to start at most
     * one task per window.
     */
    private DelayedTask clickTask;
	/**
	 * Set in onAttach and removed in onDetach, so the page-wide paste listener stops forwarding to
	 * this grid once it is detached.
	 */
	private HandlerRegistration clipboardPasteEventHandlerRegistation;

    public StimateGrid(StimateBufferedLoader loader, ListStore<Record> store, AbiColumnModel<Record> cm) {
        this(loader, store, cm, null);
    }

    public StimateGrid(StimateBufferedLoader loader, ListStore<Record> store, AbiColumnModel<Record> cm, ColumnConfig<Record, ?> treeColumn) {
        this(
                loader,
                store,
                cm,
                treeColumn,
                GWT.create(StimateGridAppearance.class),
                GWT.create(AbiTreeAppearance.class)
        );
    }

    public StimateGrid(StimateBufferedLoader loader, ListStore<Record> store, AbiColumnModel<Record> cm, ColumnConfig<Record,?> treeColumn, StimateGridAppearance appearance, Tree.TreeAppearance treeAppearance) {
        // The view gets the tree column and both appearances; getView casts back to
        // StimateGridView, so the view must stay of this type.
        super(store, cm, new StimateGridView(treeColumn, appearance, treeAppearance));
        addStyleName("x-treegrid");
        this.stimateLoader = loader;
        // getSelectionModel casts to this type, so replacing it with another model would make that
        // getter fail.
        setSelectionModel(new StimateGridCellSelectionModel());
        setColumnReordering(true);
        // Native call that switches off two caches held on the host window object; it expects both
        // objects to exist there.
        setCacheSizes(false);
    }

    public HandlerRegistration addBeforeCollapseHandler(BeforeCollapseItemEvent.BeforeCollapseItemHandler<Record> handler) {
        return addHandler(handler, BeforeCollapseItemEvent.getType());
    }

    public HandlerRegistration addDownArrowKeydownInGridOnLastRowEventHandler(DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler handler) {
        return addHandler(handler, DownArrowKeydownInGridOnLastRowEvent.TYPE);
    }

    public HandlerRegistration addBeforeExpandHandler(BeforeExpandItemEvent.BeforeExpandItemHandler<Record> handler) {
        return addHandler(handler, BeforeExpandItemEvent.getType());
    }

    public HandlerRegistration addCollapseHandler(CollapseItemEvent.CollapseItemHandler<Record> handler) {
        return addHandler(handler, CollapseItemEvent.getType());
    }

    public HandlerRegistration addExpandHandler(ExpandItemEvent.ExpandItemHandler<Record> handler) {
        return addHandler(handler, ExpandItemEvent.getType());
    }

    @Override
    public HandlerRegistration addFastSearchEventHandler(FastSearchEvent.FastSearchEventHandler handler) {
        return addHandler(handler, FastSearchEvent.TYPE);
    }

    @Override
    public HandlerRegistration addFastSearchStateChangedEventHandler(FastSearchStateChangedEvent.FastSearchStateChangedEventHandler handler) {
        return addHandler(handler, FastSearchStateChangedEvent.TYPE);
    }

    public HandlerRegistration addHeaderFilterClickEventHandler(HeaderFilterClickEvent.HeaderFilterClickEventHandler handler) { return addHandler(handler, HeaderFilterClickEvent.TYPE); }

	public HandlerRegistration addHeaderMarkerClickEventHandler(HeaderMarkerClickEvent.HeaderMarkerClickEventHandler handler) { return addHandler(handler, HeaderMarkerClickEvent.TYPE); }
	
	public HandlerRegistration addHeaderResizeEventHandler(HeaderResizeEvent.HeaderResizeEventHandler handler) { return addHandler(handler, HeaderResizeEvent.TYPE); }

	public HandlerRegistration addGridPasteEventHandler(GridPasteEvent.GridPasteEventHandler handler) {
		return addHandler(handler, GridPasteEvent.TYPE);
	}

    
    @Override
    public AbiColumnModel<Record> getColumnModel() {
        // The constructors take only an AbiColumnModel, so this cast holds unless the model is
        // later replaced with another type.
        return (AbiColumnModel<Record>) super.getColumnModel();
    }

    @Override
    public StimateGridCellSelectionModel getSelectionModel() {
        return  (StimateGridCellSelectionModel)super.getSelectionModel();
    }

    public StimateBufferedLoader getStimateLoader() { return stimateLoader; }

    @Override
    public StimateGridView getView() {
        return (StimateGridView) super.getView();
    }

    @Override
    public void onBrowserEvent(Event ce) {
        EventTarget eventTarget = ce.getEventTarget();
        // Events whose target lies inside a row body, as the view judges it, skip the base grid's
        // handling entirely; all other events go through normally.
        if (!getView().isInRowBody((Element) eventTarget.cast())) {
            super.onBrowserEvent(ce);
        }
    }

    public void setExpanded(Record expandModel, boolean expanded) {
        // The view is told the record is loading before the events fire, even when a handler then
        // cancels the change.
        getView().onLoading(expandModel);
        if (expanded) {
            // fireCancellableEvent returns false when a handler cancels, and then no
            // ExpandItemEvent follows; the collapse branch works the same way.
            if (fireCancellableEvent(new BeforeExpandItemEvent<Record>(expandModel))) {
                fireEvent(new ExpandItemEvent(expandModel));
            }
        } else if (fireCancellableEvent(new BeforeCollapseItemEvent<Record>(expandModel))) {
            fireEvent(new CollapseItemEvent(expandModel));
        }
    }

    public void toggle(Record p) {
        if (p != null) {
            // Only fires the events; this method does not change the record's expanded flag
            // itself.
            setExpanded(p, !p.isExpanded());
        }
    }

    /**
     * Searches only within the given row: with a negative step it scans from col down to 0,
     * otherwise from col up to the last column, returning the first cell the callback accepts, or
     * null. Row -1 is treated as row 0 with a one-row limit. Example: with 5 columns, col 2 and
     * step 1 it checks columns 2, 3 and 4; a row at or past the loader's total size yields null.
     */
    @Override
    public GridCell walkCells(int row, int col, int step, Callback callback) {
        boolean first = true;
        int clen = cm.getColumnCount();
        int rlen = stimateLoader.totalSize();
        if (row == -1) {
            rlen = 1;
            row = 0;
        }
        if (step < 0) {
            if (col < 0) {
                return null;
            }
            if (row >= 0) {
                if (!first) {
                    col = clen - 1;
                }
                first = false;
                for (; col >= 0; col--) {
                    GridCell cell = new GridCell(row, col);
                    if (callback.isSelectable(cell)) {
                        return cell;
                    }
                }
            }
        } else {
            if (col >= clen) {
                return null;
            }
            if (row < rlen) {
                if (!first) {
                    col = 0;
                }
                first = false;
                for (; col < clen; col++) {
                    GridCell cell = new GridCell(row, col);
                    if (callback.isSelectable(cell)) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds back clicks for 200 ms and counts them in that window: only a window with exactly one
     * click reaches the cell, so both clicks of a double click are dropped. Example: clicks at 0
     * and 120 ms make clickCount 2, and at 200 ms the task resets it without forwarding. Clicks
     * always return null here because any forwarding happens later in the task.
     */
    @Override
    protected <N> Cell<?> fireEventToCell(final Event event, final String eventType, final Element cellParent,
            final Record m, final Cell.Context context, final ColumnConfig<Record, N> column) {
        if ("click".equals(eventType)) {
            clickCount++;
            if (clickTask == null) {
                // Delay the click so that a double click is not forwarded to the cell as a single click
                clickTask = new DelayedTask() {
                    @Override
                    public void onExecute() {
                        if (clickCount == 1) {
                            // Forwards the first click's event with a rendering context rebuilt
                            // from the view when the task runs.
                            StimateGrid.super.fireEventToCell(event, eventType, cellParent, m, getView().createCellRenderingContext(column.getCell(), context.getIndex(), context.getColumn(), m), column);

                        }
                        // Reset in both cases so the next click opens a fresh window.
                        clickCount = 0;
                        clickTask = null;
                    }
                };
                clickTask.delay(200);
            }
            return null;
        } else {
            // Other event types reach the cell at once, with the same view-built context that
            // delayed clicks use.
            return super.fireEventToCell(event, eventType, cellParent, m,
                    getView().createCellRenderingContext(column.getCell(), context.getIndex(), context.getColumn(), m),
                    column);
        }
    }

    protected void onAfterRenderView() {
    }

    @Override
    protected void onClick(Event event) {
        EventTarget eventTarget = event.getEventTarget();
        // A click on the view's joint element of a grouped record toggles it; any other click, or
        // a joint click on an ungrouped record, takes the base grid's path.
        if (getView().isJointElement(eventTarget)) {
            // The row index is found from the clicked element and the record is read from the
            // store.
            Record m = store.get(getView().findRowIndex(Element.as(eventTarget)));
            if (m.isGrouped()) {
                toggle(m);
            } else {
                super.onClick(event);
            }
        } else {
            super.onClick(event);
        }
    }

    /**
     * Calls enable or disable on both cache objects stored on the host window, chosen by the flag.
     */
    private native void setCacheSizes(boolean value)/*-{
        if (value) {
            $wnd.expensiveSubfilterCache.enable();
            $wnd.subfilterColCache.enable();
        } else {
            $wnd.expensiveSubfilterCache.disable();
            $wnd.subfilterColCache.disable();
        }
    }-*/;

	@Override
	protected void onAttach() {
		super.onAttach();
		// Each attach adds a new handler to the singleton manager; the matching onDetach removes
		// it.
		clipboardPasteEventHandlerRegistation = ClipboardPasteManager.get().addClipboardPasteEventHandler(e -> {
			Element focusedElement = Js.cast(e.getFocusedElement());
			// Only pastes whose focused element is the grid's element or lies inside it are
			// re-fired, so pastes elsewhere on the page do not reach this grid's handlers.
			if (StimateGrid.this.getElement().isOrHasChild(focusedElement)) {
				// The focused element is passed on as the manager delivered it, not the cast copy.
				fireEvent(new GridPasteEvent(e.getNativeEvent(), e.getFocusedElement()));
			}
		});
	}

	@Override
	protected void onDetach() {
		super.onDetach();
		// The manager lives for the whole page, so without this removal it would keep a reference
		// to this grid and keep calling it after detach.
		clipboardPasteEventHandlerRegistation.removeHandler();
	}
}
