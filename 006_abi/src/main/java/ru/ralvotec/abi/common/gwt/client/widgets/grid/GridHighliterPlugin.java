/*
 * Highlights the grid column under the mouse by adding a per-column hover class to the view body.
 * Mouse moves are debounced by a 20 ms delayed task, which finds the column index of the target,
 * from a body cell or from a header cell's stored index, and moves the highlight from the old
 * column to the new one. The highlighted index is kept as a property on the body element instead
 * of in a field. Leaving the grid, sorting, filtering or clearing the store, and selecting two or
 * more rows all remove the highlight. Dropping back to fewer than two selected rows highlights the
 * column of the last pressed cell again.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.data.shared.event.StoreAddEvent;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.data.shared.event.StoreDataChangeEvent;
import com.sencha.gxt.data.shared.event.StoreFilterEvent;
import com.sencha.gxt.data.shared.event.StoreHandlers;
import com.sencha.gxt.data.shared.event.StoreRecordChangeEvent;
import com.sencha.gxt.data.shared.event.StoreRemoveEvent;
import com.sencha.gxt.data.shared.event.StoreSortEvent;
import com.sencha.gxt.data.shared.event.StoreUpdateEvent;
import com.sencha.gxt.widget.core.client.ComponentPlugin;
import com.sencha.gxt.widget.core.client.event.ReconfigureEvent;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;

import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;

public class GridHighliterPlugin implements ComponentPlugin<Grid<?>> {

    /**
     * Name of the property on the body element that holds the highlighted column index.
     */
    private static final String highlightedColumnProperty = "__abiHighlightedColumnIndex";

    public interface Resources extends ClientBundle {
        Resources INSTANCE = GWT.create(Resources.class);

        @Source("GridHighliterPlugin.css")
        Styles css();

        static final Styles CSS = INSTANCE.css();
        /**
         * Storing ensureInjected's result in a constant makes the stylesheet get injected when the
         * interface's constants are initialised.
         */
        static final boolean[] _injected = new boolean[]{INSTANCE.css().ensureInjected()};
    }

    public interface Styles extends CssResource {
        /**
         * Passed to StyleUtils.injectColumnHoverStyle to build each column's class; gridCellHover
         * is added to the view body once the view is ready.
         */
        String columnHoverBackgroudColor();

        String	gridCellHover();
    }

	private Grid<?> grid;
	private GridView<?> view;

	private HandlerRegistration storeHandlers;
    /**
     * The last cell pressed with the mouse, used to bring the highlight back when selection falls
     * below two rows.
     */
    private XElement lastSelectedCell;

	private class EventsHandler implements MouseMoveHandler,MouseOutHandler, MouseDownHandler{

		 /**
		  * Each delay call restarts the timer, so a stream of moves handles only the last target,
		  * 20 ms after the pointer stops; the target is cleared after each run even if onCellOver
		  * throws.
		  */
		 private XElement lastEventTarget;
		 private DelayedTask delayedTask = new DelayedTask() {
			@Override
			public void onExecute() {
				try{
					onCellOver(lastEventTarget);
				}finally{
					lastEventTarget = null;
				}
			}
		 };

		 @Override
		 public void onMouseMove(MouseMoveEvent event) {
			 lastEventTarget=(XElement)event.getNativeEvent().getEventTarget().cast();
			 delayedTask.delay(20);
		 }

		public void onMouseOut(MouseOutEvent event) {
			EventTarget rte = event.getRelatedTarget();
			// Clears the highlight when the pointer leaves for nothing, for outside the grid, or
			// for the body element itself rather than a cell; the pending task is cancelled first
			// so it cannot put the highlight back.
			if(rte==null || !grid.getElement().isOrHasChild(rte.cast()) || rte.equals(grid.getView().getBody())){
				delayedTask.cancel();
				removeHighlight();
			}
		}

		public void onMouseDown(MouseDownEvent event) {
			lastSelectedCell = (XElement) event.getNativeEvent().getEventTarget().cast();
		}
	}

	public GridHighliterPlugin(Grid<?> grid){
        initPlugin(grid);
	}

    public GridHighliterPlugin(CompositeGrid<?> compositeGrid){
        this(compositeGrid.getGrid());
    }

	private void bind(){
        // The body that holds the highlight state exists only after view ready; before that
        // removeHighlight returns early on a null view.
        grid.addViewReadyHandler(new ViewReadyEvent.ViewReadyHandler() {
            @Override
            public void onViewReady(ViewReadyEvent event) {
                view = grid.getView();
                bindEvents();
                view.getBody().addClassName(Resources.CSS.gridCellHover());
            }});
        // Reconfigure can replace the store, so the store handlers are bound again.
        grid.addReconfigureHandler(new ReconfigureEvent.ReconfigureHandler() {
            @Override
            public void onReconfigure(ReconfigureEvent event) {
                bindStore();
            }});
        grid.getSelectionModel().addSelectionChangedHandler(event -> {
			// Highlighting stays on only while fewer than two rows are selected.
			enabled = event.getSelection().size() < 2;
			if (enabled) {
				if (lastSelectedCell != null) {
					onCellOver(lastSelectedCell);
				}
			} else {
				removeHighlight();
			}
		});
		bindStore();
	}

    private void bindStore(){
		// Drops the previous store's handlers first, so only one set is bound at a time.
		if(storeHandlers!=null){
			storeHandlers.removeHandler();
			storeHandlers = null;
		}
		if(grid.getStore()!=null){
			// Sort, filter and clear remove the highlight; the other store events are ignored.
			storeHandlers = grid.getStore().addStoreHandlers(new StoreHandlers() {

				@Override
				public void onUpdate(StoreUpdateEvent event) {}

				@Override
				public void onSort(StoreSortEvent event) {
					removeHighlight();
				}

				@Override
				public void onRemove(StoreRemoveEvent event) {}

				@Override
				public void onRecordChange(StoreRecordChangeEvent event) {}

				@Override
				public void onFilter(StoreFilterEvent event) {
					removeHighlight();
				}

				@Override
				public void onDataChange(StoreDataChangeEvent event) {}

				@Override
				public void onClear(StoreClearEvent event) {
					removeHighlight();
				}

				@Override
				public void onAdd(StoreAddEvent event) {}
			});
		}
	}

	private void bindEvents(){
		// One handler object serves move, out and down events, so they share lastEventTarget and
		// the delayed task.
		EventsHandler handler = new EventsHandler();
		grid.addDomHandler(handler, MouseMoveEvent.getType());
		grid.addDomHandler(handler, MouseOutEvent.getType());
        grid.addDomHandler(handler, MouseDownEvent.getType());
	}

	private boolean mayHightlight(int columnIndex) {
		// Columns whose config is a NotSelectableColumnConfig are never highlighted.
		return !(grid.getColumnModel().getColumn(columnIndex) instanceof NotSelectableColumnConfig);
	}

	private int getColumnIndex(Element elem) {
		int result = view.findCellIndex(elem, null);
		// If the element is not a body cell, looks up to 5 levels up for a header cell and reads
		// its gridColumnIndex property, so hovering a label inside column 3's header gives 3.
		if(result==-1){
			XElement el = (XElement) elem.cast();
			XElement head = el.findParent("."+view.getHeader().getAppearance().styles().head(),5);
			if(head!=null && head.getPropertyString("gridColumnIndex")!=null)
				result = head.getPropertyInt("gridColumnIndex");
		}
	return result;
	}

	private void setHighlightedColumn(int columnIndex,boolean highlighted ){
		// Negative indexes are ignored, so passing -1, the no-highlight value, does nothing.
		if(columnIndex<0 || !mayHightlight(columnIndex))
			return;
		if(highlighted){
			// Removal calls the same StyleUtils method to get the class name it added.
			view.getBody().addClassName(StyleUtils.injectColumnHoverStyle(columnIndex, Resources.CSS.columnHoverBackgroudColor()));
            setHighlightedColumnindex(columnIndex);
		}else{
			view.getBody().removeClassName(StyleUtils.injectColumnHoverStyle(columnIndex, Resources.CSS.columnHoverBackgroudColor()));
            setHighlightedColumnindex(-1);
		}
	}

    /**
     * Set by the selection handler; while false, onCellOver does nothing.
     */
    private boolean enabled = true;

	private void onCellOver(XElement cell){
        if (!enabled) {
            return;
        }
	    int columnIndex = getColumnIndex(cell);
        int highlightedColumn = getHighlightedColumnindex();
        // Acts only on a valid index that differs from the current one: moving from column 2 to 4
        // removes column 2's class and adds column 4's; if column 4 cannot be highlighted, column
        // 2 is still cleared and nothing is left highlighted.
        if(columnIndex!=-1 && columnIndex!=highlightedColumn){
			setHighlightedColumn(highlightedColumn,false);
			setHighlightedColumn(columnIndex,true);
		}
	}

	private void removeHighlight(){
        // With no view there is no body to read and no highlight can exist.
        if(view==null){
          return;
        }
        int highlightedColumn = getHighlightedColumnindex();
        if(highlightedColumn!=-1){
			setHighlightedColumn(highlightedColumn,false);
		}
	}

	@Override
	public void initPlugin(Grid<?> component) {
		this.grid = component;
		bind();
	}

    /**
     * Needs the view to be ready, because the state lives on its body element.
     */
    private int getHighlightedColumnindex() {
        // An unset property means no column is highlighted.
        if (view.getBody().getPropertyString(highlightedColumnProperty) == null) {
            return -1;
        }
        return view.getBody().getPropertyInt(highlightedColumnProperty);
    }

    private void setHighlightedColumnindex(int index) {
        view.getBody().setPropertyInt(highlightedColumnProperty, index);
    }
}
