/*
 * Extends a tree grid with its own view, header-click sorting, double-click node toggling,
 * optional tree icons, in-row cell walking, read-only switching through the inline editor and a
 * full-tree refresh. A click on a sortable header either asks the view to sort locally or, in
 * server mode, edits an ordered list of sort entries. That list is kept in column order, header
 * icons are redrawn from it and a SortChangedEvent carries it to listeners. A second list holds a
 * snapshot, so a column reorder fires the event only when the order of sorted fields changed.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.theme.base.client.grid.GridBaseAppearance;
import com.sencha.gxt.widget.core.client.event.CellDoubleClickEvent;
import com.sencha.gxt.widget.core.client.event.HeaderClickEvent;
import com.sencha.gxt.widget.core.client.event.RowDoubleClickEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeStyle;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.events.HeaderFilterClickEvent;
import ru.ralvotec.abi.common.gwt.client.events.SortChangedEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.tree.AbiTreeAppearance;

public class AbiGrid<M> extends TreeGrid<M> implements
		HeaderFilterClickEvent.HasHeaderFilterClickEventHandlers {
	
	/**
	 * Appearance whose styles() also supply class names for expanded rows and buffered cells.
	 */
	public interface AbiGridAppearance extends GridView.GridAppearance{
		
		@Override
		AbiGridStyle styles();
		
		public interface AbiGridStyle extends GridBaseAppearance.GridStyle {
			String rowExpanded();
			String rowExpandedBefore();
			String bufferedCell();
		}
	}
	
	/**
	 * Consulted by calculateIconStyle only when no icon provider returned an icon.
	 */
	private boolean treeIconsVisible;
	private boolean toggleNodeOnDoubleClick;
	protected GridInlineEditing<M> editing;
	
	protected boolean readOnly = false;
	/**
	 * When false, onAfterRenderView skips the inherited post-render step.
	 */
	private boolean loadAfterRenderView = true;
	/**
	 * Server-sort entries, kept ordered by column position; returned by getSortState and handed to
	 * SortChangedEvent.
	 */
	private final List<SortInfoBean> sortState = new ArrayList<SortInfoBean>();
	/**
	 * Snapshot taken after serverSort and onColumnReorder, and of the old entries in setSortState.
	 */
	private final List<SortInfoBean> prevSortState = new ArrayList<SortInfoBean>(); // used only by isSortChanged() method
	private ColumnModel<M> columnModel;

	private boolean serverSort = true;
	
	public AbiGrid(TreeStore<M> store, ColumnModel<M> cm) {
		this(store, cm, null);
	}

	public AbiGrid(TreeStore<M> store, ColumnModel<M> cm, final ColumnConfig<M, ?> treeColumn) {
		this(store, cm, treeColumn, (GridView.GridAppearance) GWT.create(AbiGridAppearance.class),
				(Tree.TreeAppearance) GWT.create(AbiTreeAppearance.class));
	}

	/**
	 * Replaces the inherited view with an AbiGridView built from the same appearance, which
	 * getView's cast relies on. A header click on a sortable column goes to serverSort with no
	 * direction and the Shift state, or to the view's local sort when server sorting is off.
	 */
	public AbiGrid(TreeStore<M> store, ColumnModel<M> cm, ColumnConfig<M, ?> treeColumn, GridView.GridAppearance appearance, 
			Tree.TreeAppearance treeAppearance) {
		super(store, cm, treeColumn, appearance, treeAppearance);
		setView(new AbiGridView<M>(appearance));
		getView().setStripeRows(true);
		getView().setColumnLines(true);
		setColumnReordering(true);
		columnModel = cm;
		addHeaderClickHandler(new HeaderClickEvent.HeaderClickHandler() {
			// if column is sortable apply custom sorting logic
			@Override
			public void onHeaderClick(HeaderClickEvent event) {
				NativeEvent e = event.getEvent();
				boolean isShiftPressed = e.getShiftKey();
				int colIndex = event.getColumnIndex();
				if (columnModel.getColumn(colIndex).isSortable()) {
					if (isServerSort()) {
						serverSort(colIndex, null, isShiftPressed);
					} else {
						getView().doSort(colIndex, null);
					}
				}
			}
		});

	}

	@Override
	protected void onAfterRenderView() {
		if (loadAfterRenderView) {
			super.onAfterRenderView();
		}
	}
	
	/**
	 * Null is ignored, so the tree column already set stays.
	 */
	@Override
	protected void setTreeColumn(ColumnConfig<M, ?> treeColumn) {
		if (treeColumn != null)
			super.setTreeColumn(treeColumn);
	}

	/**
	 * A provider icon wins; otherwise, only with tree icons on, non-leaf nodes get the style's
	 * open or close icon, falling back to the appearance's, and leaves get the style's leaf icon,
	 * which may be null.
	 */
	protected ImageResource calculateIconStyle(M model) {
		ImageResource style = null;

		if (getIconProvider() != null) {
			ImageResource iconStyle = getIconProvider().getIcon(model);
			if (iconStyle != null) {
				return iconStyle;
			}
		}

		if (treeIconsVisible) {
			TreeStyle ts = getStyle();
			if (!isLeaf(model)) {
				if (isExpanded(model)) {
					style = ts.getNodeOpenIcon() != null ? ts.getNodeOpenIcon() : getTreeAppearance().openNodeIcon();
				} else {
					style = ts.getNodeCloseIcon() != null ? ts.getNodeCloseIcon() : getTreeAppearance().closeNodeIcon();
				}
			} else {
				style = ts.getLeafIcon();
			}
		}
		return style;
	}
	
	/**
	 * After the optional toggle, a double-click on a row fires CellDoubleClickEvent only if a cell
	 * was found, and RowDoubleClickEvent in any case, with column -1 when no cell matched.
	 */
	protected void onDoubleClick(Event e) {
		if (toggleNodeOnDoubleClick) {
			if (Element.is(e.getEventTarget())) {
				int i = getView().findRowIndex(Element.as(e.getEventTarget()));
				// The target may lie outside any row; findRowIndex then returns -1 and no node is
				// toggled.
				M m = i != -1 ? store.get(i) : null;
				if (m != null) {
					toggle(m);
				}
			}
		}
		Element target = Element.as(e.getEventTarget());
		int rowIndex = view.findRowIndex(target);
		if (rowIndex != -1) {
			int colIndex = view.findCellIndex(target, null);
			if (colIndex != -1) {
				this.fireEvent(new CellDoubleClickEvent(rowIndex, colIndex, e));
			}
			this.fireEvent(new RowDoubleClickEvent(rowIndex, colIndex, e));
		}
	}

	public boolean isTreeIconsVisible() {
		return treeIconsVisible;
	}
	
	public void setTreeIconsVisible(boolean treeIconsVisible) {
		this.treeIconsVisible = treeIconsVisible;
	}
	
	public boolean isToggleNodeOnDoubleClick() {
		return toggleNodeOnDoubleClick;
	}
	
	public void setToggleNodeOnDoubleClick(boolean toggleNodeOnDoubleClick) {
		this.toggleNodeOnDoubleClick = toggleNodeOnDoubleClick;
	}

	// Ignore events from row bodies to prevent selection of cells in them
	@Override
	public void onBrowserEvent(Event ce) {
		if (!getView().isInRowBody(ce.getEventTarget().<Element>cast())) {
			super.onBrowserEvent(ce);
		}
	}
	
	@Override
	public void setView(GridView<M> view) {
		// Once the tree view exists, only an AbiGridView passes, else IllegalArgumentException;
		// while treeGridView is null any view passes.
		Preconditions.checkArgument(treeGridView == null || view instanceof AbiGridView);
		super.setView(view);
	}

	@Override
	public AbiGridView<M> getView() {
		// The cast holds because setView accepts only AbiGridView once treeGridView is set.
		return (AbiGridView<M>) super.getView();
	}
	
	@Override
	public Tree.TreeNode<M> findNode(M m) {
		return super.findNode(m);
	}
	
	public GridInlineEditing<M> getGridEditing() {
		return editing;
	}
	
	public void setGridEditing(GridInlineEditing<M> gridEditing) {
		this.editing = gridEditing;
	}

	// allow traverse only selectable cells
	// caution: searches only within the given row
	@Override
	public GridCell walkCells(int row, int col, int step, Callback callback) {
		boolean first = true;
		int clen = cm.getColumnCount();
		int rlen = store.size();
		if (step < 0) {
			if (col < 0) {
				return null;
			} else if (row >= 0) {
				if (!first) {
					col = clen - 1;
				}
				first = false;
				while (col >= 0) {
					GridCell cell = new GridCell(row, col);
					if (callback.isSelectable(cell)) {
						return cell;
					}
					col--;
				}
				return null;
			}
		} else {
			if (col >= clen) {
				return null;
			} else if (row < rlen) {
				if (!first) {
					col = 0;
				}
				first = false;
				while (col < clen) {
					GridCell cell = new GridCell(row, col);
					if (callback.isSelectable(cell)) {
						return cell;
					}
					col++;
				}
				return null;
			}
		}
		return null;
	}

	@Override
	protected Tree.Joint calculateJoint(M model) {
		return super.calculateJoint(model);
	}

	// pass the grid's rendering context to the cell
	@Override
	protected <N> Cell<?> fireEventToCell(Event event, String eventType, Element cellParent, M m, Cell.Context context,
			ColumnConfig<M, N> column) {
		// The view builds the context from the column's cell and the incoming row, column and
		// model.
		Cell.Context gridCellContext = getView().createCellRenderingContext(column.getCell(), context.getIndex(),
				context.getColumn(), m);
		return super.fireEventToCell(event, eventType, cellParent, m, gridCellContext, column);
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	
	// "hard" toggling read-only mode
	public void setReadOnly(boolean v) {
		if (readOnly != v) {
			readOnly = v;
			// we use editableGrid as source of "readonly" state
			editing.setEditableGrid(v ? null : this);
		}
	}
	
	public boolean isLoadAfterRenderView() {
		return loadAfterRenderView;
	}
	
	public void setLoadAfterRenderView(boolean loadAfterRenderView) {
		this.loadAfterRenderView = loadAfterRenderView;
	}
	
	/**
	 * With a dir: an entry already in that direction is removed, one in another direction is
	 * switched, a missing one appended. Without dir: a sorted column flips and becomes the only
	 * entry, or with Shift goes ASC to DESC and DESC to removed; an unsorted column starts ASC and
	 * replaces all entries, or with Shift is appended. E.g. [a ASC], Shift-click b gives [a ASC, b
	 * ASC]; again b DESC; again b removed; plain click a gives [a DESC].
	 */
	protected void serverSort(int colIndex, final SortDir dir, boolean isShiftPressed) {
		int pos = -1;
		SortInfoBean currColumn = null;
		String path = columnModel.getColumn(colIndex).getPath();
		// Position of column in sortState
		for (SortInfoBean s : sortState) {
			if (s.getSortField().equals(path)) {
				pos = sortState.indexOf(s);
				currColumn = s;
				break;
			}
		}
		if (dir != null) { // explicit sort direction given
			SortInfoBean findedSortInfoBean = null;
			for (SortInfoBean sortInfoBean : sortState) {
				if (sortInfoBean.getSortField().equals(path)) {
					findedSortInfoBean = sortInfoBean;
					break;
				}
			}
			if (findedSortInfoBean != null) {
				if (findedSortInfoBean.getSortDir() == dir) {
					sortState.remove(findedSortInfoBean);
				} else {
					findedSortInfoBean.setSortDir(dir);
				}
			} else {
				currColumn = new SortInfoBean(path, dir);
				sortState.add(currColumn);
			}
		} else if (pos > -1) { // single click on column header
			boolean asc = false;
			asc = (currColumn.getSortDir().equals(SortDir.ASC))? true: false;
			if (isShiftPressed) {
				if (asc)
					currColumn.setSortDir(SortDir.DESC);
				else
					sortState.remove(pos); 
			} else {
				currColumn.setSortDir((asc)? SortDir.DESC: SortDir.ASC);
				sortState.clear();
				sortState.add(currColumn);
			}
		} else { // first click on column header
			currColumn = new SortInfoBean(path, SortDir.ASC);
			if (isShiftPressed)
				;// nothing to do, first click with shift - not good practice
			else {
				sortState.clear();
			}
			sortState.add(currColumn);
		}
		doSortStateSorting();
		updateSortIcons();
		this.prevSortState.clear();
		this.prevSortState.addAll(sortState);
		fireEvent(new SortChangedEvent(sortState));
	}
	
	/**
	 * Direction of the entry matched by the column's path, or null when unsorted.
	 */
	protected SortDir getSortState(int colIndex) {
		String path = columnModel.getColumn(colIndex).getPath();
		for (SortInfoBean s : sortState) {
			if (s.getSortField().equals(path)) {
				return s.getSortDir();
			}
		}
		return null;
	}
	
	/**
	 * Reorders entries to the new column positions; fires only with two or more entries whose
	 * field order differs from the snapshot.
	 */
	protected void onColumnReorder() {
		updateSortIcons();
		doSortStateSorting();
		if (sortState.size() > 1 && isSortChanged())
			fireEvent(new SortChangedEvent(sortState));
		this.prevSortState.clear();
		this.prevSortState.addAll(sortState);
	}

	public boolean isSorted() {
		return sortState.size() > 0; 
	}
	
	/**
	 * Compares sizes and field names position by position; direction changes don't count.
	 */
	private boolean isSortChanged() {
		if (prevSortState.size() != sortState.size())
			return true;
		for (int i = 0; i < sortState.size(); i++) {
			if (!sortState.get(i).getSortField().equals(prevSortState.get(i).getSortField()))
				return true;
		}
		return false;
	}
	
	/**
	 * Does nothing until the view has a header; each entry marks every column whose path matches.
	 */
	protected void updateSortIcons() {
		if (getView().getHeader() != null) {
			getView().getHeader().clearSortIcons();
			for (SortInfoBean s : sortState) {
				for (ColumnConfig<M, ?> cc : columnModel.getColumns()) {
					if (s.getSortField().equals(cc.getPath())) {
						getView().getHeader().updateSortIcon(columnModel.getColumns().indexOf(cc), s.getSortDir());
					}
				}
			}
		}
	}
	
	/**
	 * Orders entries by the index of the first column whose path equals the field; a field with no
	 * column gets 0 and sorts first. E.g. columns [x, y, z] with entries [z, x] give [x, z].
	 */
	private void doSortStateSorting() {		
		Collections.sort(sortState, new Comparator<SortInfoBean>() {
			@Override
			public int compare(SortInfoBean o1, SortInfoBean o2) {
				List<ColumnConfig<M, ?>> columns = columnModel.getColumns();
				int ind1 = 0, ind2 = 0;
				for (ColumnConfig<M, ?> cc : columns) {
					if (cc.getPath().equals(o1.getSortField())) {
						ind1 = columns.indexOf(cc);
						break;
					}
				}
				for (ColumnConfig<M, ?> cc : columns) {
					if (cc.getPath().equals(o2.getSortField())) {
						ind2 = columns.indexOf(cc);
						break;
					}
				}	
				return Integer.compare(ind1, ind2);
			}
		});
	}
	
	public HandlerRegistration addSortChangedEventHandler(SortChangedEvent.SortChangedEventHandler handler) {
		return addHandler(handler, SortChangedEvent.getType());
	}

	// Â»«·— рендерит невыраженное узлы, перекрыли метод чтобы сделать тоже самое частично
	@Override
	protected void onDataChange(final M parent) {
		// A non-null parent uses the inherited refresh. For null, once the view is ready, the
		// store and node maps are cleared, root items rendered, then depth-first every item with
		// children is marked loaded and its children rendered, so all levels are rendered at once.
		if (parent != null) {
			super.onDataChange(parent);
		} else {
			if (!viewReady) {
				return;
			}
			// full refresh
			store.clear();
			nodes.clear();
			nodesByDomId.clear();
			renderChildren(null, isAutoLoad());
			// Recursion goes through this.apply on the anonymous function; the return value is
			// unused.
			Function<List<M>, Void> f = new Function<List<M>, Void>() {
				@Override
				public Void apply(List<M> items) { 
					for (M item : items) {
						if (treeStore.hasChildren(item)) {
							findNode(item).setLoaded(true);
							renderChildren(item, isAutoLoad());
							this.apply(treeStore.getChildren(item));
						}
					}	
					return null;
				}
			};
			f.apply(treeStore.getRootItems());
		}
		
	}

	public boolean isServerSort() {
		return serverSort;
	}

	public void setServerSort(boolean serverSort) {
		this.serverSort = serverSort;
	}
	
	@Override
	public HandlerRegistration addHeaderFilterClickEventHandler(
			HeaderFilterClickEvent.HeaderFilterClickEventHandler handler) {
		return addHandler(handler, HeaderFilterClickEvent.TYPE);
	}

	public void setSortState(List<SortInfoBean> sortInfoBeans, boolean fireEvent) {
		// Copies the given items in (null gives none), keeps the old entries as the snapshot, then
		// orders them and redraws icons; the event is optional.
		if (sortInfoBeans == null)
			sortInfoBeans = Collections.emptyList();
		this.prevSortState.clear();
		this.prevSortState.addAll(sortState);
		this.sortState.clear();
		this.sortState.addAll(sortInfoBeans);
		doSortStateSorting();
		updateSortIcons();
		if (fireEvent)
			fireEvent(new SortChangedEvent(sortState));
	}

	public List<SortInfoBean> getSortState() {
		// Returns the internal list itself, so changes through it alter the sort state without
		// icons or events.
		return sortState;
	}
	
}
