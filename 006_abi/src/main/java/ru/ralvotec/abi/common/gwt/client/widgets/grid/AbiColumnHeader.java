/*
 * Extends the GXT grid column header with nested column groups, a drag handle that sets the header
 * height, and extra icons for filtering, marking and expanding or collapsing groups. A column owns
 * a group when a HeaderGroupConfig starts at the next column. refresh rebuilds the header table
 * from the column model, then fills parentsForChildrenMap, from which getRow,
 * getColumnsHeadsLevelsNumber and getHeadHeight derive each head's nesting depth and height. The
 * split bar and setHeight both write headerHeight, which refresh and the bar's drag end raise to
 * 23 px per nesting level. Column drags go through AbiReorderDragHandler into moveColumn, which
 * shifts group start columns along with the columns it moves.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.DomHelper;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.core.client.util.Rectangle;
import com.sencha.gxt.core.client.util.Region;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfo;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.fx.client.DragCancelEvent;
import com.sencha.gxt.fx.client.DragEndEvent;
import com.sencha.gxt.fx.client.DragHandler;
import com.sencha.gxt.fx.client.DragMoveEvent;
import com.sencha.gxt.fx.client.DragStartEvent;
import com.sencha.gxt.fx.client.Draggable;
import com.sencha.gxt.theme.base.client.grid.ColumnHeaderDefaultAppearance;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHeader;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.events.HeaderFilterClickEvent;
import ru.ralvotec.abi.common.gwt.client.events.HeaderMarkerClickEvent;
import ru.ralvotec.abi.common.gwt.client.events.HeaderResizeEvent;

public class AbiColumnHeader<M> extends ColumnHeader<M> {

	/**
	 * Appearance contract: besides the GXT header styles, it supplies the filter, marker, header
	 * icon and group expand and collapse elements, and toggles their state classes on a head's
	 * element.
	 */
	public interface AbiColumnHeaderAppearance extends ColumnHeaderAppearance {
		interface AbiColumnHeaderStyle extends ColumnHeaderDefaultAppearance.DefaultColumnHeaderStyles {
			String filter();
			String filterActive();
			String marker();
			String marked();
			String collapseIcon();
			String expandIcon();
			String headerIcon();
			String sortable();
			String expandIconDisabled();
			String serviceColumn();
        }
		@Override
		AbiColumnHeaderStyle styles();
        void applySortStyle(XElement textEl, boolean descending);
        void clearSortStyles(XElement textEl);
        
		void setEnabledExpand(com.google.gwt.dom.client.Element expandIconElement, boolean enabled);
		ImageElement getFilterIcon();
		XElement findFilterElement(XElement textEl);
		void setFilterActive(XElement textEl, boolean activated);
		ImageElement getGroupCollapseIcon();
		
		void setSortable(XElement textEl, boolean sortable);
		ImageElement getGroupExpandIcon(boolean enabled);
		
		Element getMarker();
		XElement findMarkerElement(XElement textEl);
		void setMarked(XElement textEl, boolean marked);
	}
	
	/**
	 * Reorder handler that rejects drops onto fixed columns and performs the drop through this
	 * header's moveColumn, so a column that owns a group moves together with its children.
	 */
	protected class AbiReorderDragHandler extends ReorderDragHandler {
		private final ColumnModel<M> columnModel;

		public AbiReorderDragHandler(ColumnModel<M> columnModel) {
			super();
			this.columnModel = columnModel;
		}
		
		@Override
		public void onDragEnd(DragEndEvent event) {
			// Status is false when the drop was rejected, including by onDragMove below;
			// afterDragEnd runs in both cases to finish the drag.
			if (statusProxy.getStatus()) {
				moveColumn(getStart().getColumn(), newIndex);
			}
			afterDragEnd();
		}

		@Override
		public void onDragMove(DragMoveEvent event) {
			super.onDragMove(event);
			// Runs after the base handler has computed newIndex; a fixed target column hides the
			// indicator and clears the status, which makes onDragEnd skip the move.
			if(columnModel.getColumn(newIndex) != null && columnModel.getColumn(newIndex).isFixed()) {
				showStatusIndicator(false);
				statusProxy.setStatus(false);
			}
		}
		
		/**
		 * The getters cast because every head is built by createNewHead, which returns AbiHead.
		 */
		protected AbiHead getActive() {
			return (AbiHead)active;
		}

		@Override
		protected AbiHead getHeadFromElement(Element element) {
			return (AbiHead) super.getHeadFromElement(element);
		}

		protected AbiHead getStart() {
			return (AbiHead) start;
		}

	}
	
	// Horizontal splitter at the bottom of the header, dragged to change the header height.
	private class GridVerticalSplitBar extends Component {

		/**
		 * dragging stops onMouseMove from repositioning the bar during a drag; startY holds the
		 * pointer Y at drag start, against which onDragEnd measures the height change.
		 */
		private Draggable draggable;
		private boolean dragging;

		/**
		 * Forwards to the bar's own methods; moves need no handling because the Draggable moves
		 * the element itself.
		 */
		private DragHandler listener = new DragHandler() {
			@Override
			public void onDragCancel(DragCancelEvent event) {
				GridVerticalSplitBar.this.onDragCancel(event);
			}

			@Override
			public void onDragEnd(DragEndEvent event) {
				GridVerticalSplitBar.this.onDragEnd(event);
			}

			@Override
			public void onDragMove(DragMoveEvent event) {
			}

			@Override
			public void onDragStart(DragStartEvent event) {
				GridVerticalSplitBar.this.onDragStart(event);
			}
		};
		private int startY;

		private GridVerticalSplitBar() {
			// The bar starts hidden and fully transparent, one splitter width tall, full width and
			// placed at the header's bottom edge; onMouseMove later shows it near that edge.
			setElement(Document.get().createDivElement());
			getElement().getStyle().setProperty("cursor", "row-resize");
			getElement().makePositionable(true);
			setHeight(splitterWidth);
			setWidth("100%");
			getElement().setVisibility(false);
			getElement().getStyle().setProperty("backgroundColor", "white");
			getElement().setOpacity(0);
			getElement().setXY(0, AbiColumnHeader.this.getElement().getHeight(false));
			
			// Dragging moves the element itself without a proxy, only vertically, and starts on
			// the first pixel of movement.
			draggable = new Draggable(this);
			draggable.setUseProxy(false);
			draggable.setConstrainHorizontal(true);
			draggable.setStartDragDistance(0);
			draggable.addDragHandler(listener);
		}
		
		/**
		 * Switches the bar between the drag look (black top border, opaque, visible) and the idle
		 * look; headerDisabled is held true for the duration of the drag.
		 */
		private void drag(boolean startDrag, String style, int opacity, int height) {
			dragging = startDrag;
			headerDisabled = startDrag;
			getElement().getStyle().setProperty("borderTop", style);
			getElement().setOpacity(opacity);
			getElement().setHeight(height);
			rowBar.getElement().setVisibility(startDrag);
		}

		private void onDragCancel(DragCancelEvent event) {
			drag(false, "none", 0, splitterWidth);
		}

		private void onDragEnd(DragEndEvent e) {
			drag(false, "none", 0, splitterWidth);
			int endY = e.getY();
			// diff is positive when the bar was dragged downward.
			int diff = endY - startY;
			int headsLevelsNumber = getColumnsHeadsLevelsNumber(0, cm.getColumnCount());
			int minHeightByLevelsNumber = calcMinHeightByLevelsNumber(headsLevelsNumber);
			// Sums the top and bottom frame widths of every element from the first head's parent
			// up to, but not including, the header's parent, so the new height measures content
			// only.
			int gridCellFrameWidth = 0;
			List<AbiHead> heads = getHeads();
			if (!heads.isEmpty()) {
				XElement el = heads.get(0).getElement().getParentElement().cast();
				while(el != AbiColumnHeader.this.getElement().getParentElement()) {
					gridCellFrameWidth += el.getFrameWidth(com.sencha.gxt.core.client.Style.Side.TOP, com.sencha.gxt.core.client.Style.Side.BOTTOM);
					el = el.getParentElement().cast();
				}
			}
			// The new height is floored at 23 px per nesting level. Example: with two levels the
			// floor is 46; a 50 px header with 4 px of frame dragged 30 px down gives 76, while
			// one dragged 40 px up gives 46.
			headerHeight = Math.max(minHeightByLevelsNumber,
					AbiColumnHeader.this.getElement().getHeight(false) - gridCellFrameWidth + diff);
			// At the floor the header text stays on one line; above it, heads wrap.
			isMinHeight = headerHeight == minHeightByLevelsNumber;
			int tableColumnIndex = 0;
			for (AbiHead head : heads) {
				if (isMinHeight) {
					head.getElement().getStyle().setWhiteSpace(Style.WhiteSpace.NOWRAP);
					head.getElement().applyStyles("word-wrap: normal;");
				} else {
					head.getElement().getStyle().setWhiteSpace(Style.WhiteSpace.PRE_LINE);
					head.getElement().applyStyles("word-wrap: break-word;");
				}
				// Heads with no group get their share of headerHeight directly. For a head that
				// owns a group, the group widget in the table row of that head's nesting depth is
				// sized instead, less its own vertical frame; tableColumnIndex is lowered by the
				// group's colspan after each such head and otherwise advances by one per head.
				if (head.getHeaderGroup() == null) {
					head.setHeight(getHeadHeight(head, headsLevelsNumber));
				} else {
					if (head.getHeaderGroup() != null) {
						Widget groupHead = table.getWidget(getRow(head.getColumn()),
								tableColumnIndex);
						XElement groupHeadEl = groupHead.getElement().cast();
						int frameWidth = groupHeadEl.getFrameWidth(com.sencha.gxt.core.client.Style.Side.TOP, com.sencha.gxt.core.client.Style.Side.BOTTOM);
						groupHead.setHeight(String.valueOf(getHeadHeight(head, headsLevelsNumber) - frameWidth) + "px");
						groupHead.setWidth("100%");
						tableColumnIndex -= head.getHeaderGroup().getColspan();
					}
				}
				tableColumnIndex++;
			}
			// The event carries the new header height to grid listeners; the view layout follows
			// so the body adapts to the new header size.
			container.fireEvent(new HeaderResizeEvent(headerHeight));
			container.getView().layout();
		}

		/**
		 * The constraint is set only when the press is within 5 px of a head's bottom edge.
		 * Otherwise the draggable keeps its previous constraint.
		 */
		private void onDragStart(DragStartEvent e) {
			// Drag look on, and the cursor goes back to default while dragging.
			drag(true, "1px solid black", 1 ,1);
			getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
			startY = e.getY();
			int cols = cm.getColumnCount();
			if (enableHeaderResize) {
				for (int m = 0, len = cols; m < len; m++) {
					Element headElement = getHead(m).getElement();
					if (headElement != null) {
						Region headRegion = XElement.as(headElement).getRegion();
						if (startY > (headRegion.getBottom() - 5)
								&& startY < (headRegion.getBottom() + 5)) {
							// miny limits the upward move so the header keeps at least minHeight;
							// maxy limits the downward move to the container's bottom edge.
							int miny = startY - XElement.as(AbiColumnHeader.this.getElement()).getY() - minHeight;
							int maxy = XElement.as(container.getElement()).getY()
									+ XElement.as(container.getElement()).getHeight(false)
									- e.getNativeEvent().getClientY();
							draggable.setYConstraint(miny, maxy);
						}
					}
				}
			}
		}

		/**
		 * Shows the bar only while the pointer is within splitterWidth px above the header's
		 * bottom edge, centring it on that edge. The bar is first realigned to the grid
		 * container's left edge and width so it follows resizes. Does nothing during a drag.
		 */
		private void onMouseMove(Event e) {
			if (dragging) {
				return;
			}
			int y = e.getClientY();
			Region region = AbiColumnHeader.this.getElement().getRegion();
			int splitterMinimumMouseMoveInterval = splitterWidth;
			getElement().setX(XElement.as(container.getElement()).getX());
			getElement().setWidth(container.getOffsetWidth());
			Style elementStyle = getElement().getStyle();
			if ((region.getBottom() - y) <= splitterMinimumMouseMoveInterval) {
				rowBar.getElement().setVisibility(true);
				getElement().setY(region.getBottom() - splitterMinimumMouseMoveInterval / 2);
				// Safari gets n-resize as its resize cursor.
				elementStyle.setProperty("cursor", (GXT.isSafari() ? "n-resize" : "row-resize"));
			} else {
				rowBar.getElement().setVisibility(false);
				elementStyle.setProperty("cursor", "");
			}

		}

	}

	/**
	 * Header resizing is on by default; turning it off removes the split bar.
	 */
	private boolean enableHeaderResize = true;
	/**
	 * Minimum height per header nesting level, in px.
	 */
	private int minHeight = 23;
	/**
	 * True while the header sits at its minimum height; then text does not wrap and refresh sets
	 * no explicit head heights.
	 */
	private boolean isMinHeight = true;
	/**
	 * Requested content height of the whole header; refresh and the split bar raise it to the
	 * per-level minimum.
	 */
	private int headerHeight = minHeight;
	/**
	 * Maps a column index to the column that owns the group covering it.
	 */
	private Map<Integer, Integer> parentsForChildrenMap = new HashMap<Integer, Integer>();
	/**
	 * Null whenever resizing is disabled; created lazily by refreshHeaderResizer.
	 */
	private GridVerticalSplitBar rowBar;

	/**
	 * Uses the appearance bound by GWT deferred binding for AbiColumnHeaderAppearance.
	 */
	public AbiColumnHeader(final Grid<M> container, final ColumnModel<M> cm) {
		this(container, cm, GWT.<AbiColumnHeaderAppearance> create(AbiColumnHeaderAppearance.class));
	}

	public AbiColumnHeader(Grid<M> container, ColumnModel<M> cm, AbiColumnHeaderAppearance appearance) {
		super(container, cm, (ColumnHeaderAppearance) appearance);
	}
	
	/**
	 * Removes the sort styling from every head, touching only the appearance, not the grid's sort
	 * state.
	 */
	public void clearSortIcons() {
        for (int i = 0; i < heads.size(); i++) {
          Head h = heads.get(i);
          getAppearance().clearSortStyles(h.getElement());
        }
      }	
	
	@Override
	public AbiColumnHeaderAppearance getAppearance() {
		return (AbiColumnHeaderAppearance) super.getAppearance();
	}

	/**
	 * Returns the group covering column whose start column is greatest, which is the innermost of
	 * nested groups. Example: groups starting at 1 with colspan 4 and at 3 with colspan 2 both
	 * cover column 4; the one starting at 3 wins. Null when no group covers it.
	 */
	public HeaderGroupConfig getColumnGroup(int column) {
		HeaderGroupConfig result = null;
		for (HeaderGroupConfig group : cm.getHeaderGroups()) {
			if((group.getColumn() <= column) && 
					(column < (group.getColumn() + group.getColspan())) &&
					(result == null || result.getColumn() < group.getColumn())) {
				result = group;
			}
		}
		return result;
	}			

	/**
	 * Returns the group owned by column, which is the first group starting at column + 1, or null.
	 */
	public HeaderGroupConfig getColumnSubGroup(int column) {
		HeaderGroupConfig result = null;
		for (HeaderGroupConfig group : cm.getHeaderGroups()) {
			if(group.getColumn() == column + 1) {
				result = group;
				break;
			}
		}
		return result;
	}			
	
	@Override
	public void refresh() {
	      groups.clear();
	      heads.clear();

	      // Visible columns get consecutive head indexes and hidden ones get -1; hidden flags
	      // false, true, false give 0, -1, 1.
	      columnToHead = new int[cm.getColumnCount()];
	      int mark = 0;
	      for (int i = 0; i < columnToHead.length; i++) {
	        columnToHead[i] = cm.isHidden(i) ? -1 : mark++;
	      }

	      // remove rows
	      int cnt = table.getRowCount();
	      // Always removes row 0, since the remaining rows shift up after each removal.
	      for (int i = 0; i < cnt; i++) {
	        table.removeRow(0);
	      }

	      table.setWidth(cm.getTotalWidth() + ("px"));

	      // create col colgroup
	      Element body = table.getElement().<XElement> cast().selectNode("tbody");
	      TableSectionElement tbody = getTbody();
	      table.getElement().insertBefore(tbody, body);

	      tbody.<XElement> cast().removeChildren();

	      DomHelper.insertHtml("afterBegin", tbody, renderHiddenHeaders(getColumnWidths()).asString());

	      List<HeaderGroupConfig> configs = cm.getHeaderGroups();
	      FlexTable.FlexCellFormatter cf = table.getFlexCellFormatter();
	      HTMLTable.RowFormatter rf = table.getRowFormatter();
	      // One table row per group row plus a final row for the column heads; groups in rows 0
	      // and 1 give three rows.
	      rows = 0;
	      for (HeaderGroupConfig config : configs) {
	        rows = Math.max(rows, config.getRow() + 1);
	      }
	      rows++;

	      ColumnHeaderStyles style = getColumnHeaderStyles();

	      for (int i = 0; i < rows; i++) {
	        rf.setStyleName(i, style.headRow());
	      }

	      int cols = cm.getColumnCount();
	      String cellClass = style.header() + " " + style.head();

	      if (rows > 1) {
	        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

	        for (int i = 0; i < rows - 1; i++) {
	          for (HeaderGroupConfig config : cm.getHeaderGroups()) {
	            int col = config.getColumn();
	            int row = config.getRow();

	            Integer start = map.get(row);
	            if (start == null || col < start) {
	              map.put(row, col);
	            }
	          }
	        }
	      }

	      // Each group is placed at its own row and column. Any configured group makes rows at
	      // least two, so a group is skipped only when every column it spans is hidden. Its
	      // colspan counts only visible columns, so a colspan 3 group with one hidden column spans
	      // two cells.
	      for (HeaderGroupConfig config : cm.getHeaderGroups()) {
	        int col = config.getColumn();
	        int row = config.getRow();
	        int rs = config.getRowspan();
	        int cs = config.getColspan();

	        Group group = createNewGroup(config);

	        boolean hide = true;

	        if (rows > 1) {
	          for (int i = col; i < col + cs; i++) {
	            if (!cm.isHidden(i)) {
	              hide = false;
	            }
	          }
	        }
	        if (hide) {
	          continue;
	        }

	        table.setWidget(row, col, group);

	        cf.setStyleName(row, col, cellClass);
	        HasHorizontalAlignment.HorizontalAlignmentConstant align = config.getHorizontalAlignment();
	        cf.setHorizontalAlignment(row, col, align);

	        // add styles
	        int ncs = cs;
	        if (cs > 1) {
	          for (int i = col; i < col + cs; i++) {
	            if (cm.isHidden(i)) {
	              ncs--;
	            }
	          }
	        }

	        cf.setRowSpan(row, col, rs);
	        cf.setColSpan(row, col, ncs);
	      }

	      // A head is created for every column, hidden ones included, but only visible ones are
	      // placed in the table.
	      for (int i = 0; i < cols; i++) {
	        Head h = createNewHead(cm.getColumn(i));

	        if (!cm.isHidden(i)) {
	          int rowspan = 1;

	          // The head's rowspan grows by one for each group row that has no group over this
	          // column, and the head is placed that many rows above the last row. Example: three
	          // rows with a group over the column only in row 0 give rowspan 2 and row 1. setRow
	          // stores that row on the head.
	          if (rows > 1) {
	            for (int j = rows - 2; j >= 0; j--) {
	              if (!hasGroup(cm,j, i)) {
	                rowspan++;
	              }
	            }
	          }
	          int row;
	          if (rowspan > 1) {
	        	row = rows - 1 - (rowspan - 1);
	        	setRow(h, row);
	            table.setWidget((row), i, h);
	            table.getFlexCellFormatter().setRowSpan(row, i, rowspan);
	          } else {
	        	  row = (rows - 1);
	        	  setRow(h, row);
	              table.setWidget(row, i, h);
	          }

	          ColumnConfig<M, ?> cc = cm.getColumn(i);
	          // The column's header class goes on the table cell; AbiHead removes it from the head
	          // element.
	          String s = cc.getColumnHeaderClassName() == null ? "" : " " + cc.getColumnHeaderClassName();
	          cf.setStyleName(row, i, cellClass + s);
	          cf.getElement(row, i).setPropertyInt("gridColumnIndex", i);
	          HasHorizontalAlignment.HorizontalAlignmentConstant align = cm.getColumnHorizontalAlignment(i);
	          if (align != null) {
	            table.getCellFormatter().setHorizontalAlignment(row, i, align);
	            // Right-aligned heads get extra right padding of getRightAlignOffset px on the
	            // cell's first child.
	            if (align == HasHorizontalAlignment.ALIGN_RIGHT) {
	              table.getCellFormatter().getElement(row, i).<XElement> cast().getFirstChildElement().getStyle().setPropertyPx("paddingRight", getRightAlignOffset());
	            }
	          }
	        }
	      }

	      if (container instanceof Grid) {
	        Grid<M> grid = container;
	        // Remote sorting reads the first sort info from the loader; local sorting reads the
	        // view's sort state. In both cases only the matching column's sort icon is updated.
	        if (isRemoteSort(grid.getView())) {
	          List<? extends SortInfo> sortInfos = grid.getLoader().getSortInfo();
	          if (sortInfos.size() > 0) {
	            SortInfo sortInfo = sortInfos.get(0);
	            String sortField = sortInfo.getSortField();
	            if (sortField != null && !"".equals(sortField)) {
	              ColumnConfig<M, ?> column = cm.findColumnConfig(sortField);
	              if (column != null) {
	                int index = cm.indexOf(column);
	                if (index != -1) {
	                  updateSortIcon(index, sortInfo.getSortDir());
	                }
	              }
	            }
	          }
	        } else {
	          Store.StoreSortInfo<M> sortInfo = grid.getView().getSortState();
	          if (sortInfo != null && sortInfo.getValueProvider() != null) {
	            ColumnConfig<M, ?> column = grid.getColumnModel().findColumnConfig(sortInfo.getPath());
	            if (column != null) {
	              updateSortIcon(grid.getColumnModel().indexOf(column), sortInfo.getDirection());
	            }
	          }

	        }
	      }

	      cleanCells();
	      adjustColumnWidths(getColumnWidths());
	    // AbiGrid adds its own sort icon pass after the base icon update.
	    if (container instanceof AbiGrid) {
	    	((AbiGrid<?>)container).updateSortIcons();
	    }

			// Records every column covered by a head's group as a child of that head. getRow and
			// getHeadHeight rely on this. The map is rebuilt on every refresh.
			parentsForChildrenMap.clear();
			for (AbiHead head : getHeads()) {
				if (head.getHeaderGroup() != null) {
					for (int i = 1; i <= head.getHeaderGroup().getColspan(); i++) {
						parentsForChildrenMap.put(head.getColumn() + i, head.getColumn());
					}
				}
			}
			
		// The requested height is raised to the per-level minimum. isMinHeight stays true once set
		// until setHeight or a split bar drag changes it; only while it is false do heads wrap and
		// get explicit heights.
		int headsLevelsNumber = getColumnsHeadsLevelsNumber(0, cm.getColumnCount());
		int minHeightByLevelsNumber = calcMinHeightByLevelsNumber(headsLevelsNumber);
		headerHeight = Math.max(minHeightByLevelsNumber, headerHeight);
		isMinHeight = headerHeight == minHeightByLevelsNumber || isMinHeight;

		for (AbiHead head : getHeads()) {
			if (isMinHeight) {
				head.getElement().getStyle().setWhiteSpace(Style.WhiteSpace.NOWRAP);
				head.getElement().applyStyles("word-wrap: normal;");
			} else {
				head.getElement().getStyle().setWhiteSpace(Style.WhiteSpace.PRE_LINE);
				head.getElement().applyStyles("word-wrap: break-word;");
				head.setHeight(getHeadHeight(head, headsLevelsNumber));
			}

		}		


	}	

	/**
	 * Creates or removes the split bar immediately.
	 */
	public void setEnableHeaderResize(boolean enableHeaderResize) {
		this.enableHeaderResize = enableHeaderResize;
		refreshHeaderResizer();
	}
	
	public boolean getEnableHeaderResize() {
		return enableHeaderResize;
	}
	
	/**
	 * colIndex indexes heads directly; a null direction clears the sort styles.
	 */
	public void updateSortIcon(int colIndex, SortDir dir) {
	      XElement headerElement = heads.get(colIndex).getElement();
	      if (dir != null) {
	        getAppearance().applySortStyle(headerElement, dir == SortDir.DESC);
	      } else {
	        getAppearance().clearSortStyles(headerElement);
	      }
	}
	
	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);
		int type = event.getTypeInt();

		// Mouse moves over the header drive the split bar's visibility and cursor.
		if (type == Event.ONMOUSEMOVE && rowBar != null) {
			rowBar.onMouseMove(event);
		}		
	}
	
	/**
	 * Sets the requested header content height and leaves minimum mode. When attached, refresh
	 * clamps it to the per-level minimum and resizes the heads; when detached, the value waits for
	 * the next refresh.
	 */
	public void setHeight(int height) {
		headerHeight = height;
		isMinHeight = false;
		if (this.isAttached()) {
			refresh();
		}
	}

	/**
	 * The group and head factories return the Abi subclasses, and getHeads and the reorder handler
	 * rely on this when they cast.
	 */
	@Override
	protected AbiGroup createNewGroup(HeaderGroupConfig config) {
		return new AbiGroup(config);
	}
	
	@Override
	protected AbiHead createNewHead(ColumnConfig config) {
		return new AbiHead(config);
	}
	
	/**
	 * Returns the first group whose rectangle, from its start column and row across its colspan
	 * and rowspan, contains the given cell, or null.
	 */
	protected HeaderGroupConfig getGroup(int row, int column) {
		for(HeaderGroupConfig config: cm.getHeaderGroups()) {
			com.sencha.gxt.core.client.util.Rectangle r = new Rectangle();
			r.setX(config.getColumn());
			r.setY(config.getRow());
			r.setWidth(config.getColspan());
			r.setHeight(config.getRowspan());
			if(r.contains(column, row)) {
				return config;
			}
		}
		return null;
	}
	
	
	/**
	 * Moves column start to newIndex and keeps group start columns aligned with their owner
	 * columns, each of which sits one column before its group.
	 */
	protected void moveColumn(int start, int newIndex) {
		// If the drop lands between a column and the group it owns, the target moves past that
		// group, unless that group is the innermost group containing start. Example: a group
		// starting at 3 with colspan 2 and a drop at 3 give 5.
		HeaderGroupConfig newSubGroup = getColumnSubGroup(newIndex - 1);
		HeaderGroupConfig startGroup = getColumnGroup(start);
		if(newSubGroup != null && newSubGroup != startGroup) {
			newIndex += newSubGroup.getColspan();
		}
		// A column that owns a group moves as one block of colspan + 1 columns.
		HeaderGroupConfig startSubGroup = getColumnSubGroup(start);
		if(startSubGroup != null) {
			if(newIndex > start) {
				// Moving right, delta is the block's shift: start 0, colspan 2 and newIndex 5 give
				// 3. Groups starting between the block's end and the target shift left by the
				// block size, and groups inside the block shift with it. The children then move
				// from last to first and the owner last, each by delta, so every move acts on an
				// index not yet disturbed.
				int delta = newIndex - start - startSubGroup.getColspan();
				for(HeaderGroupConfig group: cm.getHeaderGroups()) {
                    if (start + 1 + startSubGroup.getColspan() < group.getColumn() && group.getColumn() < newIndex && group != startSubGroup) {
						group.setColumn(group.getColumn() - startSubGroup.getColspan() - 1);
                    } else if (start + 1 <= group.getColumn() && group.getColumn() < start + 1 + startSubGroup.getColspan()) {
						group.setColumn(group.getColumn() + delta - 1);
                    }
				}
				for(int i = startSubGroup.getColspan() - 1; i >= 0; i--) {
					int c = start + 1 + i;
					cm.moveColumn(c, c + delta);
				}
				cm.moveColumn(start, start + delta);
				
			} else {
				 // Moving left, delta is the distance moved. Groups starting between the target
				 // and start shift right by the block size, and groups inside the block shift left
				 // with it. The owner moves first and the children follow in ascending order, each
				 // by delta.
				 int delta = start - newIndex;
				for(HeaderGroupConfig group: cm.getHeaderGroups()) {
                    if (newIndex < group.getColumn() && group.getColumn() < start && group != startSubGroup) {
						group.setColumn(group.getColumn() + startSubGroup.getColspan() + 1);
                    } else if (start + 1 <= group.getColumn() && group.getColumn() < start + 1 + startSubGroup.getColspan()) {
						group.setColumn(group.getColumn() - delta);
                    }
				}
				cm.moveColumn(start, start - delta);
				for(int i = 0; i < startSubGroup.getColspan(); i++) {
					int c = start + 1 + i;
					cm.moveColumn(c, c - delta);
				}
			}
		} else {
			// A single column: groups starting strictly between the old and new positions shift
			// one step toward the old position as the columns between them shift.
			for(HeaderGroupConfig group: cm.getHeaderGroups()) {
				if(start < group.getColumn() && group.getColumn() < newIndex) {
					group.setColumn(group.getColumn() - 1);
				} else if(newIndex < group.getColumn() && group.getColumn() < start) {
					group.setColumn(group.getColumn() + 1);
				}
			}
			cm.moveColumn(start, newIndex);
		}
	}
	
	/**
	 * Installs the Abi reorder handler for column drags.
	 */
	@Override
	protected AbiReorderDragHandler newColumnReorderingDragHandler() {
		return new AbiReorderDragHandler(cm);
	}

	/**
	 * A click on an element with the filter or marker class fires the matching grid event with the
	 * column and its head; only the clicked element's own classes are checked. Any other click
	 * gets the base handling.
	 */
	@Override
	protected void onHeaderClick(Event event, int column) {
	    if (((XElement) event.getEventTarget().<Element> cast()).hasClassName(getAppearance().styles().filter())) {
	    	container.fireEvent(new HeaderFilterClickEvent(column, (AbiHead) heads.get(column)));
		} else if (((XElement) event.getEventTarget().<Element> cast()).hasClassName(getAppearance().styles().marker())) {
			container.fireEvent(new HeaderMarkerClickEvent(column, (AbiHead) heads.get(column)));
		} else super.onHeaderClick(event, column);
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		refreshHeaderResizer();
	}

	@Override
	protected void onDetach() {
		// The bar is detached together with the header but kept for the next attach.
		if (rowBar != null && rowBar.isAttached()) {
			ComponentHelper.doDetach(rowBar);
		}
		super.onDetach();
	}
	
	/**
	 * Three cases: create the bar, append it to the container element and attach it if the header
	 * is attached; reattach an existing detached bar when the header is attached; or detach and
	 * remove the bar when resizing is off.
	 */
	private void refreshHeaderResizer() {
		if (rowBar == null && enableHeaderResize) {
			rowBar = new GridVerticalSplitBar();
			container.getElement().appendChild(rowBar.getElement());
			if (isAttached()) {
				ComponentHelper.doAttach(rowBar);
			}
			rowBar.show();
		} else if (rowBar != null && enableHeaderResize) {
			if (isAttached() && !rowBar.isAttached()) {
				ComponentHelper.doAttach(rowBar);
			}
		} else if (rowBar != null && !enableHeaderResize) {
			if (rowBar.isAttached()) {
				ComponentHelper.doDetach(rowBar);
			}
			rowBar.getElement().removeFromParent();
			rowBar = null;
		}
	}
	
	/**
	 * Nesting depth of a column: zero at top level, one more per owning column above it. Example:
	 * with 3 owned by 2 and 2 owned by 1, getRow(3) is 2.
	 */
	private int getRow(int column) {
		int x = 0;
		Integer parentColumn = parentsForChildrenMap.get(column);

		if (parentColumn != null) {
			x = getRow(parentColumn) + 1;
		}

		return x;
	}
	
	/**
	 * Column head that knows the group starting at the next column and places expand, header icon,
	 * marker and filter elements around its third child node.
	 */
	public class AbiHead extends Head {
		
		/**
		 * Null when the column owns no group.
		 */
		private Element groupExpandElement;

		private HeaderGroupConfig headerGroup;
		
		public AbiHead(ColumnConfig column) {
			super(column);
			
			// The header class stays only on the table cell set by refresh.
			if (column.getColumnHeaderClassName() != null) {
				removeStyleName(column.getColumnHeaderClassName());
			}

			headerGroup = null;
			int groupColumn = getColumn() + 1;
			for (HeaderGroupConfig group : cm.getHeaderGroups()) {
				if (group.getColumn() == groupColumn) {
					headerGroup = group;
					break;
				}
			}
				
			AbiColumnHeader.this.getAppearance().setSortable(getElement(),column.isSortable());

			// The third child node is lifted out and reinserted at index 1, or right after the
			// expand icon when the column owns a group. The expand icon's enabled state comes from
			// AbiColumnModel.canExpandGroup, so a column that owns a group requires cm to be an
			// AbiColumnModel.
			Node sortImage = getElement().getChild(2);
			getElement().removeChild(sortImage);

			if (headerGroup != null) {
				getElement().insertChild(
						groupExpandElement = AbiColumnHeader.this.getAppearance().getGroupExpandIcon(
								(((AbiColumnModel<M>) cm).canExpandGroup(headerGroup))), 1);
				getElement().insertAfter(sortImage.<Node>cast(),
						groupExpandElement);
			} else {
				getElement().insertChild(sortImage.<Element>cast(), 1);
			}

			// The header icon, marker and filter icon are each inserted right after sortImage, so
			// a later insertion lands before an earlier one: the final order after it is filter,
			// marker, header icon.
			if (column instanceof HasHeaderIcon) {
				ImageResource i = ((HasHeaderIcon) column).getHeaderIcon();
				if (i != null) {
					Element img = IconHelper.getElement(i);
					img.setClassName(AbiColumnHeader.this.getAppearance().styles().headerIcon());
					getElement().insertAfter(img, sortImage);
				}
			}
			
			if (column instanceof MarkableColumn && ((MarkableColumn) column).isMarkable()) {
				getElement().insertAfter(AbiColumnHeader.this.getAppearance().getMarker(), sortImage);
				setMarked(((MarkableColumn) column).isMarked());
			}
			
			if (column instanceof FilterableColumn && ((FilterableColumn) column).isFilterable()) {
				getElement().insertAfter( AbiColumnHeader.this.getAppearance().getFilterIcon(), sortImage);
			} 
		}

		@Override
		public void activate() {
			super.activate();
			this.getAncorElement().<XElement>cast().setHeight(this.getElement().getHeight(false));
			XElement span = getElement().selectNode("span"); 
		    XElement spanParent = span.getParentElement().cast();
		    int ow = spanParent.getOffsetWidth();
		    int sw = spanParent.getScrollWidth();
		    String text = span != null && ow < sw
		              ? span.getInnerText() : null;
		    if (text != null) {
		        // Update if changed.
		        if (!Objects.equals(text, spanParent.getAttribute("qtip"))) {
		          spanParent.setAttribute("qtip", new SafeHtmlBuilder().appendEscaped(text).toSafeHtml().asString());
		        }
		      } else {
		        spanParent.removeAttribute("qtip");
		      }
		}

		public int getColumn() {
			return column;
		}

		public HeaderGroupConfig getHeaderGroup() {
			return headerGroup;
		}

		@Override
		public void onBrowserEvent(Event ce) {
			if (ce.getTypeInt() == Event.ONCLICK && headerGroup != null && groupExpandElement != null
					&& groupExpandElement.isOrHasChild(ce.getEventTarget().<Element>cast())) {
				if (headerGroup != null) {
					if (((AbiColumnModel<M>) cm).canExpandGroup(headerGroup)) {
						((AbiColumnModel<M>) cm).expandGroup(headerGroup);
					}
				}
			} else {
				super.onBrowserEvent(ce);
			}

		}

		/**
		 * groupExpandElement is null for heads without a group, and the appearance receives it as
		 * is.
		 */
		public void setEnabledExpand(boolean enabled) {
			AbiColumnHeader.this.getAppearance().setEnabledExpand(groupExpandElement, enabled);
		}

		public void setFilterActive(boolean activated) {
			AbiColumnHeader.this.getAppearance().setFilterActive(getElement(), activated);
		}
		
		public void setMarked(boolean marked) {
			AbiColumnHeader.this.getAppearance().setMarked(getElement(), marked);
		}		

		@Override
		protected void deactivate() {
			super.deactivate();
		}
		/**
		 * Reads the base head's btn field through JSNI.
		 */
		private native AnchorElement getAncorElement() /*-{
			var res = this.@com.sencha.gxt.widget.core.client.grid.ColumnHeader.Head::btn;
			return res;
		}-*/;
	
	}
	
	/**
	 * Group cell whose content is replaced by a collapse icon followed by the config's widget, or
	 * by a div holding its HTML (empty when there is none).
	 */
	public class AbiGroup extends Group {

		private final HeaderGroupConfig config;

		private final Element groupCollapseElement;

		public AbiGroup(HeaderGroupConfig config) {
			super(config);
			this.config = config;

			getElement().removeChildren();
			getElement().appendChild(groupCollapseElement = AbiColumnHeader.this.getAppearance().getGroupCollapseIcon());
			if (config.getWidget() != null) {
				getElement().appendChild(config.getWidget().getElement());
			} else {
				com.google.gwt.user.client.Element e = DOM.createDiv();
				((Element) e).setInnerHTML(config.getHtml() != null ? config.getHtml().asString() : "");
				getElement().appendChild(e);
			}
			// Clicks are sunk so onBrowserEvent can catch clicks on the collapse icon.
			sinkEvents(Event.ONCLICK);
		}

		@Override
		public void onBrowserEvent(Event ce) {
			if (ce.getTypeInt() == Event.ONCLICK && groupCollapseElement != null
					&& groupCollapseElement.isOrHasChild(ce.getEventTarget().<Element>cast())) {
				((AbiColumnModel<M>) cm).collapseGroup(config);
			}
		}

		/**
		 * Attach and detach the config's widget along with the group.
		 */
		protected void doAttachChildren() {
			ComponentHelper.doAttach(config.getWidget());
		}

		protected void doDetachChildren() {
			ComponentHelper.doDetach(config.getWidget());
		}

	}

	/**
	 * Head height is headerHeight split evenly per level, times the levels from the head's depth
	 * down to the bottom. Example: 69 px over 3 levels is 23 per level, and a head at depth 1
	 * spans 2 levels, giving 46; integer division drops the remainder, so 70 px gives the same. A
	 * head that owns a group and whose own column is hidden gets one level.
	 */
	private int getHeadHeight(AbiHead abiHead, int headsLevelsNumber) {
		int part = 1;
		if ((abiHead.getHeaderGroup() == null) || (!cm.getColumn(abiHead.getColumn()).isHidden())) {
			part = headsLevelsNumber - getRow(abiHead.getColumn());
		}
		return headerHeight / headsLevelsNumber * part;
	}

	/**
	 * Counts nesting levels over columnsNumber columns from startColumnIndex, with heads looked up
	 * by column index. A head that owns a group while its own column is hidden adds a level and
	 * recurses into the group's colspan columns. Example: one such head over two plain columns
	 * gives 2.
	 */
	private int getColumnsHeadsLevelsNumber(Integer startColumnIndex, Integer columnsNumber) {
		int max = 1;
		for (int i = 0; i < columnsNumber; i++) {
			AbiHead abiHead = getHeads().get(startColumnIndex + i);
			if ((abiHead.getHeaderGroup() != null) && (cm.getColumn(abiHead.getColumn()).isHidden())) {
				max = Math.max(max,
						getColumnsHeadsLevelsNumber(startColumnIndex + i + 1, abiHead.getHeaderGroup().getColspan()) + 1);
			}
		}
		return max;
	}

	/**
	 * Example: two levels give 46 px.
	 */
	private int calcMinHeightByLevelsNumber(int headsLevelsNumber) {
		return headsLevelsNumber * minHeight;
	}

	/**
	 * These JSNI methods reach GXT members not callable from here: ColumnModel.getGroup,
	 * GridView.isRemoteSort, the Head row field, and the header's tbody and styles.
	 */
	private native boolean hasGroup(ColumnModel<M> columnModel, int r, int c) /*-{
		var res = (columnModel.@com.sencha.gxt.widget.core.client.grid.ColumnModel::getGroup(II)(r, c) != null);
		return res;
	}-*/;

	private native boolean isRemoteSort(GridView<M> view) /*-{ 
		var ret = view.@com.sencha.gxt.widget.core.client.grid.GridView::isRemoteSort()();
		return ret;
	}-*/;

	/**
	 * Writes the row that the base header keeps for this head.
	 */
	private native void setRow(Head h, int row) /*-{
		h.@com.sencha.gxt.widget.core.client.grid.ColumnHeader.Head::row = row;
	}-*/;

	private native TableSectionElement getTbody() /*-{
		return this.@com.sencha.gxt.widget.core.client.grid.ColumnHeader::tbody;
	}-*/;

	// All heads are created by createNewHead, so they are AbiHead instances.
	@SuppressWarnings("unchecked")
	private List<AbiHead> getHeads() {
		return (List<AbiHead>) (List<?>) heads;
	}

	private native ColumnHeaderStyles getColumnHeaderStyles() /*-{
		var inst = this.@com.sencha.gxt.widget.core.client.grid.ColumnHeader::styles;
		return inst;
	}-*/;






}
