/*
 * Lets the user resize grid columns by dragging an invisible splitter that follows the mouse over
 * column boundaries. Construction binds view-ready and attach handlers. On each attach a new split
 * bar is created inside the grid element, and on detach it is taken out again. Once the view is
 * ready, mouse moves over grid cells are turned into a column index and passed to the bar, which
 * places itself on the nearby left or right cell edge. Dragging the bar records the start x, finds
 * the column whose right edge is within 5 pixels, limits horizontal travel, and on drag end writes
 * the new width into the column model.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Region;
import com.sencha.gxt.fx.client.DragCancelEvent;
import com.sencha.gxt.fx.client.DragEndEvent;
import com.sencha.gxt.fx.client.DragHandler;
import com.sencha.gxt.fx.client.DragMoveEvent;
import com.sencha.gxt.fx.client.DragStartEvent;
import com.sencha.gxt.fx.client.Draggable;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.ComponentPlugin;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;

public class GridColumnResizerPlugin implements ComponentPlugin<Grid<?>> {
   
    private Grid<?> grid;
    /**
     * The view is set only when the view-ready event fires, so it is null before that.
     */
    private GridView<?> view;
    private ColumnModel<?> cm;

    /**
     * Null until the grid is first attached; each attach replaces it with a new instance.
     */
    private GridColumnSplitBar bar;
    /**
     * Both the hover zone in pixels next to a cell edge and the width the bar returns to after a
     * drag; half of it is subtracted when centring the bar on an edge.
     */
    private int splitterWidth = 5;
    
    public GridColumnResizerPlugin(Grid<?> grid) {
       initPlugin(grid);
    }
    
    /**
     * Delegates to the grid wrapped by the composite grid.
     */
    public GridColumnResizerPlugin(CompositeGrid<?> compositeGrid){
        this(compositeGrid.getGrid());
    }
    
    /**
     * Full-height strip used as the drag handle; dragging blocks hover repositioning while a drag
     * runs, and startX and colIndex carry state from drag start to drag end.
     */
    private class GridColumnSplitBar extends Component implements DragHandler {
        private boolean dragging;
        private int startX;
        private int colIndex;
        private Draggable d;

        @SuppressWarnings("deprecation")
        GridColumnSplitBar() {
          setElement(Document.get().createDivElement());
          if (GXT.isOpera()) {
            getElement().getStyle().setProperty("cursor", "w-resize");
          } else {
            getElement().getStyle().setProperty("cursor", "col-resize");
          }
          // Positionable so setX and setY can place it over the grid; it starts hidden and fully
          // transparent.
          getElement().makePositionable(true);
          setWidth(5);
          getElement().setVisibility(false);
          getElement().getStyle().setProperty("backgroundColor", "white");
          getElement().setOpacity(0);

          // The bar itself moves, with no proxy and only horizontally, and a start distance of
          // zero starts the drag on the first movement.
          d = new Draggable(this);
          d.setUseProxy(false);
          d.setConstrainVertical(true);
          d.setStartDragDistance(0);
          d.addDragHandler(this);
        }

        public void onDragCancel(DragCancelEvent event) {
          drag(false, "none",  0,  splitterWidth);
        }

        public void onDragEnd(DragEndEvent e) {
          drag(false, "none",  0,  splitterWidth);
          int endX = e.getX();
          int diff = endX - startX;
          // The width change is end x minus start x: start 300, end 340 on a 100-pixel column
          // gives 140, while end 180 gives -20, so the header's minimum column width is used.
          int width = Math.max(getMinColumnWidth(), cm.getColumnWidth(colIndex) + diff);
          cm.setUserResized(true);
          cm.setColumnWidth(colIndex, width);
        }

        public void onDragMove(DragMoveEvent event) {}

        public void onDragStart(DragStartEvent e) {
          // Shows the bar as a one-pixel black line and sets dragging so onMouseMove ignores hover
          // events until the drag ends.
          drag(true, "1px solid black",  1,  1);
          getElement().getStyle().setCursor(Style.Cursor.DEFAULT);

          startX = e.getX();

          // find column index
          int cols = cm.getColumnCount();
          
          // Scans visible, resizable columns and takes the first whose first-row cell has a right
          // edge within 5 pixels of the start x; findCellIndex turns that cell back into a column
          // index.
          for (int i = 0, len = cols; i < len; i++) {
            if (cm.isHidden(i) || !cm.isResizable(i)) {
              continue;
            }
            Element hd = grid.getView().getCell(0, i);
            if (hd != null) {
              Region rr = XElement.as(hd).getRegion();
              if ((startX > rr.getRight() - 5) && (startX < rr.getRight() + 5)) {
                colIndex = grid.getView().findCellIndex(hd, null);
                if (colIndex != -1) {
                  break;
                }
              }
            }
          }

          // constraint left/right
          if (colIndex > -1) {
            Element c = grid.getView().getCell(0, colIndex);
            int x = startX;
            // The left limit is the pointer's distance from the cell's left edge minus the minimum
            // width: pointer at 400, cell left at 300 and minimum 20 give 80.
            int minx = x - XElement.as(c).getX();
            minx -= getMinColumnWidth();
            // The right limit is the distance from the pointer's client x to the grid's right
            // edge, so the bar cannot leave the grid.
            int maxx = XElement.as(grid.getElement()).getX() + XElement.as(grid.getElement()).getWidth(false)
                - e.getNativeEvent().getClientX();

            d.setXConstraint(minx, maxx);
          }
        }

        /**
         * Called for each mouse move over a grid cell; it returns early during a drag or over a
         * non-resizable column.
         */
        private void onMouseMove(int activeHdIndex, MouseMoveEvent event) {
          if (dragging) {
            return;
          }

          if (!cm.isResizable(activeHdIndex)) {
            return;
          }

          // check to see if we inside a column boundary
          int before = -1;
          // Finds the nearest visible column to the left; its right edge is this cell's left edge.
          for (int i = activeHdIndex - 1; i >= 0; i--) {
            if (!cm.isHidden(i)) {
              before = i;
              break;
            }
          }
          int x = event.getClientX();

          // by default we use the cell height;
          Element firstCell = grid.getView().getCell(0, activeHdIndex);
          if (firstCell == null) {
            return;
          }
          Region r = XElement.as(firstCell).getRegion();

          int hw = splitterWidth;

          // Stretches the bar over the whole grid height from the grid's top.
          getElement().setY(XElement.as(grid.getElement()).getY());
          getElement().setHeight(grid.getOffsetHeight());

          Style ss = getElement().getStyle();
          // Near the left edge the bar resizes the previous column, near the right edge this one;
          // with width 5, a pointer 3 pixels left of a right edge at 200 puts the bar at 198,
          // since 5 / 2 is 2.
          if ((x - r.getLeft() <= hw) && before != -1 && cm.isResizable(before) && !cm.isFixed(before)) {
            bar.getElement().setVisibility(true);
            getElement().setX(r.getLeft() - hw / 2);
            ss.setProperty("cursor", GXT.isSafari() ? "e-resize" : "col-resize");
          } else if ((r.getRight() - x <= hw) && cm.isResizable(activeHdIndex) && !cm.isFixed(activeHdIndex)) {
            bar.getElement().setVisibility(true);
            getElement().setX(r.getRight() - hw / 2);
            ss.setProperty("cursor", GXT.isSafari() ? "w-resize" : "col-resize");
          } else {
            // Outside both zones the bar is hidden and the cursor reset.
            bar.getElement().setVisibility(false);
            ss.setProperty("cursor", "");
          }
        }

        /**
         * Shared by drag start, end and cancel so the flag, border, opacity, width and visibility
         * change together; the width parameter shadows the splitterWidth field.
         */
        private void drag(boolean enabled, String borderLeftStyle, int opacity, int splitterWidth) {
          dragging = enabled;
          getElement().getStyle().setProperty("borderLeft", borderLeftStyle);
          getElement().setOpacity(opacity);
          getElement().setWidth(splitterWidth);
          bar.getElement().setVisibility(enabled);
        }
    }

    @Override
    public final void initPlugin(Grid<?> component){
        this.grid = component;
        this.cm = grid.getColumnModel();
        bind();
    }
    
    private void bind(){
        grid.addViewReadyHandler(this::onGridViewReady);
		grid.addAttachHandler(event -> {
			if (event.isAttached()){
				onGridAttached();
			}else{
				onGridDetached();
			}
		});
    }

    private void onGridViewReady(ViewReadyEvent event){
		this.view = grid.getView();
		// Each mouse move's target element is turned into a column index; negative indexes, and
		// moves that come before the bar exists, are ignored.
		grid.addDomHandler((MouseMoveHandler)e->{
			int colIndex = getColumnIndex((Element)e.getNativeEvent().getEventTarget().cast());
			if(bar!=null && colIndex>=0)
				bar.onMouseMove(colIndex, e);
		},MouseMoveEvent.getType());
    }

	private void onGridAttached() {
		// The bar is added as a child of the grid element and attached so its drag handlers
		// receive browser events.
		this.bar = new GridColumnSplitBar();
		grid.getElement().appendChild(bar.getElement());
		ComponentHelper.doAttach(bar);
		bar.show();
    }

    private void onGridDetached(){
    	// Reverses onGridAttached by detaching the bar and removing its element.
    	ComponentHelper.doDetach(bar);
    	bar.getElement().removeFromParent();
    }
    
    private int getColumnIndex(Element elem) {
    	// Depends on view, which onGridViewReady sets.
    	return view.findCellIndex(elem, null);
    }
    
    private int getMinColumnWidth(){
    	return grid.getView().getHeader().getMinColumnWidth();
    }

	
}
