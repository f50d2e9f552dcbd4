/*
 * A GXT tree-grid view that installs an AbiColumnHeader and builds its own header context menu.
 * The menu holds ascending and descending sort toggles, which call the AbiGrid's server sort or
 * the local doSort, and a Columns submenu of check items, nested by header sub-group. These items
 * change column visibility through AbiColumnModel and stop the last counted column from being
 * unchecked. The view also keeps tables nested inside row bodies out of cell and row lookup and
 * out of width syncing. It renders cell values to SafeHtml, adding the tree template on the tree
 * column, and reports column moves to the grid. Because grid, cm, tree and the header are cast to
 * Abi types, other implementations fail with ClassCastException.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.messages.client.DefaultMessages;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.event.CheckChangeEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHeader;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.treegrid.TreeGridView;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleMenuItem;

public class AbiGridView<M> extends TreeGridView<M> {
  /**
   * Keys for setData on menu items: the column index, and the header sub-group or group the item
   * belongs to; updateColumnMenu and restrictColumnsMenu read the column index back.
   */
  private static String MENU_ITEM_COLUMN = AbiGridView.class.getName() + ".column";
  private static String MENU_ITEM_SUB_GROUP = AbiGridView.class.getName() + ".subGroup";
  private static String MENU_ITEM_GROUP = AbiGridView.class.getName() + ".group";

  // Assigns the inherited header field directly
  private native void setHeaderInternal(ColumnHeader<M> header) /*-{
	this.@com.sencha.gxt.widget.core.client.grid.GridView::header = header;
}-*/;

  public AbiGridView(GridView.GridAppearance appearance) {
    super(appearance);
  }

  /**
   * Creates the header only when none exists. Every call reinstalls the menu factory, so each
   * header menu is built fresh by createContextMenu, and reapplies splitterWidth.
   */
  protected void initHeader() {
    if (getHeader() == null) {
      // The inherited header field is written through JSNI, so later getHeader calls return this
      // AbiColumnHeader.
      setHeaderInternal(new AbiColumnHeader<M>(this.grid, cm));
    }

    getHeader().setMenuFactory(new ColumnHeader.HeaderContextMenuFactory() {
      @Override
      public Menu getMenuForColumn(int column) {
        return createContextMenu(column);
      }
    });

    getHeader().setSplitterWidth(splitterWidth);
  }

  /**
   * Sort items are offered only for sortable columns, and their toggled state mirrors the sort
   * state the AbiGrid reports for this column.
   */
  protected Menu createContextMenu(final int colIndex) {
    Menu menu = new AbiMenu();
    if (cm.isSortable(colIndex)) {
      SortDir colSortState = ((AbiGrid<M>) grid).getSortState(colIndex);

      ToggleMenuItem item = new ToggleMenuItem();
      item.setText(DefaultMessages.getMessages().gridView_sortAscText());
      item.setIcon(getHeader().getAppearance().sortAscendingIcon());
      item.addSelectionHandler(new SelectionHandler<Item>() {
        public void onSelection(SelectionEvent<Item> event) {
          // With server sort the grid sorts remotely; otherwise doSort sorts locally and refreshes
          // the header icons.
          if (((AbiGrid<M>) grid).isServerSort())
            ((AbiGrid<M>) grid).serverSort(colIndex, SortDir.ASC, true);
          else
            doSort(colIndex, SortDir.ASC);
        }
      });
      // A null sort state leaves both items untoggled; ASC or DESC toggles only the matching item.
      if (SortDir.ASC == colSortState)
        item.setToggle(true);
      menu.add(item);

      item = new ToggleMenuItem();
      item.setText(DefaultMessages.getMessages().gridView_sortDescText());
      item.setIcon(getHeader().getAppearance().sortDescendingIcon());
      item.addSelectionHandler(new SelectionHandler<Item>() {
        public void onSelection(SelectionEvent<Item> event) {
          if (((AbiGrid<M>) grid).isServerSort())
            ((AbiGrid<M>) grid).serverSort(colIndex, SortDir.DESC, true);
          else
            doSort(colIndex, SortDir.DESC);
        }
      });

      if (SortDir.DESC == colSortState)
        item.setToggle(true);
      menu.add(item);
    }

    MenuItem columns = new MenuItem();
    columns.setText(DefaultMessages.getMessages().gridView_columnsText());
    columns.setIcon(getHeader().getAppearance().columnsIcon());
    columns.setData("gxt-columns", "true");
    Menu columnsMenu = new Menu();
    int cols = cm.getColumnCount();
    for (int i = 0; i < cols; i++) {
      // Columns marked invisible are skipped, and so are columns that belong to a header group,
      // which can only appear in a submenu built by createContextGroupMenu.
      if ((!(cm.getColumn(i) instanceof InvisibleColumn) || !((InvisibleColumn) cm.getColumn(i)).isInvisible()) && getHeader().getColumnGroup(i) == null) {
        MenuItem item = createContextColumnMenuItem(columnsMenu, i);
        if (item != null)
          columnsMenu.add(item);
      }
    }
    // Check marks are synced with visibility before the restriction runs. The Columns item is
    // disabled when no column passed the filters.
    updateColumnMenu(columnsMenu);
    restrictColumnsMenu(columnsMenu);
    columns.setEnabled(columnsMenu.getWidgetCount() > 0);
    columns.setSubMenu(columnsMenu);
    menu.add(columns);
    return menu;
  }

  /**
   * Returns null for columns that shouldNotCount rejects, but hidden columns are still listed
   * (includeHidden is false) so they can be turned back on. hideOnClick is false, so the menu
   * stays open for several toggles.
   */
  protected MenuItem createContextColumnMenuItem(final Menu columnsMenu, int column) {
    if (shouldNotCount(column, false)) {
      return null;
    }

    ColumnConfig<M, ?> config = cm.getColumn(column);

    CheckMenuItem check = new CheckMenuItem();
    check.setHideOnClick(false);
    check.setWidget(new HTML(config.getHeader().asString()));
    check.setData(MENU_ITEM_COLUMN, column);
    if (!config.isHideable()) {
      check.disable();
    }

    // A column with a sub-group gets a nested menu of that group's columns. When no column
    // qualifies, createContextGroupMenu returns null and no submenu is set.
    HeaderGroupConfig columnSubGroup = getHeader().getColumnSubGroup(column);
    if (columnSubGroup != null) {
      check.setSubMenu(createContextGroupMenu(columnsMenu, columnSubGroup));
      check.setData(MENU_ITEM_SUB_GROUP, columnSubGroup);
    }

    check.addCheckChangeHandler(new CheckChangeEvent.CheckChangeHandler<CheckMenuItem>() {
      public void onCheckChange(CheckChangeEvent<CheckMenuItem> event) {
        ((AbiColumnModel<M>) cm).setVisible((Integer) event.getItem().getData(MENU_ITEM_COLUMN), event.getItem().isChecked());
        HeaderGroupConfig group = ((AbiColumnModel<M>) cm).getColumnGroup((Integer) event.getItem().getData(MENU_ITEM_COLUMN));
        // After a visibility change, the group's expand control is enabled or disabled by
        // canExpandGroup. The head is looked up at the index just before the group's first column;
        // for a group starting at column 3 that is head 2.
        if (group != null) {
          ((AbiColumnHeader<M>.AbiHead) getHeader().getHead(group.getColumn() - 1)).setEnabledExpand(((AbiColumnModel<M>) cm).canExpandGroup(
              group));
        }
        // The menu passed in is refreshed, even for items in nested menus, so the checks and the
        // one-column rule reflect the new visibility.
        updateColumnMenu(columnsMenu);
        restrictColumnsMenu(columnsMenu);
      }
    });
    return check;
  }

  /**
   * Scans the group's span: a group at column 2 with colspan 3 covers columns 2 to 4. Only columns
   * whose group is this exact config object (compared by identity) are added, and each item may
   * get its own sub-group menu. Returns null when the menu ends up empty.
   */
  protected Menu createContextGroupMenu(Menu columnMenu, HeaderGroupConfig groupConfig) {
    Menu menu = new AbiMenu();

    int groupEnd = groupConfig.getColumn() + groupConfig.getColspan() - 1;
    for (int i = groupConfig.getColumn(); i <= groupEnd; i++) {
      if ((!(cm.getColumn(i) instanceof InvisibleColumn) || !((InvisibleColumn) cm.getColumn(i)).isInvisible()) && getHeader().getColumnGroup(i) == groupConfig) {
        MenuItem item = createContextColumnMenuItem(columnMenu, i);
        if (item != null) {
          item.setData(MENU_ITEM_GROUP, groupConfig);
          menu.add(item);
        }
      }
    }

    return menu.getWidgetCount() > 0 ? menu : null;
  }

  /**
   * Columns with a null or empty header, or a NotSelectableColumnConfig, never count; hidden
   * columns are excluded only when includeHidden is true.
   */
  protected boolean shouldNotCount(int columnIndex, boolean includeHidden) {
    return cm.getColumnHeader(columnIndex) == null
        || cm.getColumnHeader(columnIndex).asString().equals("")
        || (includeHidden && cm.isHidden(columnIndex))
        || cm.getColumn(columnIndex) instanceof NotSelectableColumnConfig;
  }

  /**
   * Assumes every widget is a CheckMenuItem carrying a column index, and recurses into submenus.
   * The true argument suppresses the check-change event, so syncing does not re-enter the handler.
   */
  protected void updateColumnMenu(Menu columnMenu) {
    int len = columnMenu.getWidgetCount();
    for (int i = 0; i < len; i++) {
      CheckMenuItem menuItem = (CheckMenuItem) columnMenu.getWidget(i);
      menuItem.setChecked(((AbiColumnModel<M>) cm).isVisible((Integer) menuItem.getData(MENU_ITEM_COLUMN)), true);
      if (menuItem.getSubMenu() != null) {
        updateColumnMenu(menuItem.getSubMenu());
      }
    }
  }

  /**
   * Counts only top-level items whose column is visible and selectable. With exactly one, every
   * checked item is disabled so the last column cannot be hidden. For example, three listed with
   * two hidden gives count 1. Any other count, including zero, re-enables the hideable items.
   */
  private void restrictColumnsMenu(Menu columnsMenu) {
    int count = 0;
    for (int i = 0; i < columnsMenu.getWidgetCount(); i++) {
      CheckMenuItem item = (CheckMenuItem) columnsMenu.getWidget(i);
      if (!shouldNotCount((Integer) item.getData(MENU_ITEM_COLUMN), true)) {
        count++;
      }
    }
    if (count == 1) {
      for (Widget item : columnsMenu) {
        CheckMenuItem ci = (CheckMenuItem) item;
        if (ci.isChecked()) {
          ci.disable();
        }
      }
    } else {
      for (int i = 0; i < columnsMenu.getWidgetCount(); i++) {
        CheckMenuItem item = (CheckMenuItem) columnsMenu.getWidget(i);
        ColumnConfig<M, ?> config = cm.getColumn((Integer) item.getData(MENU_ITEM_COLUMN));
        if (config.isHideable()) {
          item.enable();
        }
      }
    }
  }

  /**
   * After the inherited sort, the direction for the icon is resolved. A null direction keeps the
   * previous direction when the same value path was sorted before, and otherwise falls back to
   * ASC. Then all icons are cleared and only this column's is set.
   */
  @Override
  protected void doSort(int colIndex, SortDir sortDir) {
    super.doSort(colIndex, sortDir);

    ColumnConfig<M, ?> column = cm.getColumn(colIndex);
    Store.StoreSortInfo<M> s = createStoreSortInfo(column, sortDir);
    if (sortDir == null && storeSortInfo != null && storeSortInfo.getValueProvider().getPath().equals(column.getValueProvider().getPath())) {
      s.setDirection(storeSortInfo.getDirection());
    } else if (sortDir == null) {
      s.setDirection(SortDir.ASC);
    } else if (sortDir != null) {
      s.setDirection(sortDir);
    }

    getHeader().clearSortIcons();
    updateSortIcon(colIndex, s.getDirection());
  }

  @Override
  protected void onColumnMove(int newIndex) {
    // The grid is told after the inherited move handling has reordered the columns.
    super.onColumnMove(newIndex);
    ((AbiGrid<M>) grid).onColumnReorder();
  }

  // True if the element lies inside a row body of this grid
  protected boolean isInRowBody(Element elem) {
    // Checks ancestors only, from the parent up to the grid element, so a row-body element itself
    // does not count. A null element gives false.
    if (elem == null) {
      return false;
    }
    Element gridElement = grid.getElement();
    String rowBodyClassName = getAppearance().styles().rowBody();
    XElement parent = elem.getParentElement().cast();
    while (parent != null && parent != gridElement) {
      if (parent.hasClassName(rowBodyClassName)) {
        return true;
      }
      parent = parent.getParentElement().cast();
    }
    return false;
  }

  /**
   * Each data table outside a row body gets the total width, and each cell of its first row gets
   * its column width, or 0 when the column is hidden. columnWidths must have an entry for every
   * column and for every one of these cells.
   */
  protected void adjustColumnWidths(int[] columnWidths) {
    int clen = cm.getColumnCount();
    NodeList<Element> tables = scroller.select("." + getAppearance().styles().dataTable());
    int len = tables.getLength();
    for (int t = 0; t < len; t++) {
      XElement table = tables.getItem(t).cast();
      if (!isInRowBody(table)) {
        table.getStyle().setWidth(getTotalWidth(), Style.Unit.PX);
        NodeList<Element> ths = getTableHeads(table);
        if (ths != null) {
          for (int i = 0; i < ths.getLength(); i++) {
            ths.getItem(i).getStyle().setPropertyPx("width", cm.isHidden(i) ? 0 : columnWidths[i]);
          }
        }
      }
    }

    for (int i = 0; i < clen; i++) {
      getHeader().updateColumnWidth(i, columnWidths[i]);
      if (footer != null) {
        footer.updateColumnWidth(i, columnWidths[i]);
      }
    }

    // In Safari the data table is switched to block display, and a finally-scheduled command
    // clears it once the current event handling completes.
    if (GXT.isSafari()) {
      dataTable.getStyle().setProperty("display", "block");
      Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
        public void execute() {
          dataTable.getStyle().clearDisplay();
        }
      });
    }
  }

  /**
   * Returns the cells of the sizing row, which GXT renders as the first row of the table's first
   * tbody (the table has no tHead), or undefined when the table has no tbody.
   */
  protected native NodeList<Element> getTableHeads(Element table) /*-{
        if (table && table.tBodies.length) {
            return table.tBodies[0].rows[0].childNodes;
        }
    }-*/;

  /**
   * The total width is captured before the header and footer update and is used for the footer and
   * the data table.
   */
  protected void updateColumnHidden(int index, boolean hidden) {
    int tw = getTotalWidth();

    getHeader().updateColumnHidden(index, hidden);
    if (footer != null) {
      footer.updateTotalWidth(getOffsetWidth(), tw);
      footer.updateColumnHidden(index, hidden);
    }

    NodeList<Element> tables = scroller.select("." + getAppearance().styles().dataTable());
    int[] columnWidths = getColumnWidths();
    int len = tables.getLength();
    for (int t = 0; t < len; t++) {
      XElement table = tables.getItem(t).cast();
      if (!isInRowBody(table)) {
        table.getStyle().setWidth(getTotalWidth(), Style.Unit.PX);
        NodeList<Element> ths = getTableHeads(table);
        if (ths != null) {
          for (int i = 0; i < ths.getLength(); i++) {
            ths.getItem(i).getStyle().setPropertyPx("width", cm.isHidden(i) ? 0 : columnWidths[i]);
          }
        }
      }
    }

    int len1 = tables.getLength();
    for (int t = 0; t < len1; t++) {
      XElement table = tables.getItem(t).cast();
      if (!isInRowBody(table)) {
        table.getStyle().setWidth(getTotalWidth(), Style.Unit.PX);
        NodeList<Element> ths = getTableHeads(table);
        if (ths != null) {
          for (int i = 0; i < ths.getLength(); i++) {
            ths.getItem(i).getStyle().setPropertyPx("width", cm.isHidden(i) ? 0 : columnWidths[i]);
          }
        }
      }
    }
    dataTable.getStyle().setWidth(tw, Style.Unit.PX);

    if (GXT.isIE7() || GXT.isIE8() || GXT.isSafari()) {
      repaintGrid();
    }
    // The cached view width is invalidated before layout() runs, then the template hook receives
    // the captured width.
    lastViewWidth = -1;
    layout();

    templateOnColumnHiddenUpdated(index, hidden, tw);
  }

  /**
   * Cells and rows inside a row body are reported as null, so nested content is not treated as
   * this grid's.
   */
  @Override
  public Element findCell(Element elem) {
    Element result = super.findCell(elem);
    return !isInRowBody(result) ? result : null;
  }

  @Override
  public Element findRow(Element elem) {
    Element result = super.findRow(elem);
    return !isInRowBody(result) ? result : null;
  }

  /**
   * The cast holds because initHeader installs an AbiColumnHeader.
   */
  @Override
  public AbiColumnHeader<M> getHeader() {
    return (AbiColumnHeader<M>) super.getHeader();
  }

  protected void onCellDeselect(int row, int col) {
    super.onCellDeselect(row, col);
  }


  /**
   * The record value is preferred when a record is given, so pending store changes are shown.
   * Without a cell, text is escaped, and null or empty text becomes a non-breaking space.
   */
  protected <N> SafeHtml getRenderedValue(int rowIndex, int colIndex, M m, Store<M>.Record record) {
    ColumnConfig<M, N> cc = cm.getColumn(colIndex);
    SafeHtml s = null;
    ValueProvider<? super M, N> valueProvider = cm.getValueProvider(colIndex);
    N val = null;
    if (record != null) {
      val = record.getValue(valueProvider);
    } else {
      val = valueProvider.getValue(m);
    }

    Cell<N> r = cm.getCell(colIndex);
    if (r != null) {
      SafeHtmlBuilder sb = new SafeHtmlBuilder();
      r.render(createCellRenderingContext(r, rowIndex, colIndex, m), val, sb);
      s = sb.toSafeHtml();
    } else { // simple toString rendering
      String text = null;
      if (val != null) {
        text = val.toString();
      }
      if (Util.isEmptyString(text)) {
        s = SafeHtmlUtils.fromTrustedString("&#160;");
      } else {
        s = SafeHtmlUtils.fromString(text);
      }
    }

    Tree.TreeNode<M> node = findNode(m);
    // Only the tree column of a node in the tree is wrapped, using the icon style and joint from
    // the AbiGrid and the node depth.
    if (node != null && cc == tree.getTreeColumn()) {
      return getTemplate(m, node.getDomId(), s, ((AbiGrid<M>) tree).calculateIconStyle(m), false,
          ((AbiGrid<M>) tree).calculateJoint(m), treeStore.getDepth(m));
    }
    return s;
  }

  /**
   * The context's key comes from the store's key provider, and it carries the grid's handler
   * manager.
   */
  protected Cell.Context createCellRenderingContext(Cell<?> cell, int rowIndex, int colIndex, M m) {
    return new GridCellContext<M>(rowIndex, colIndex, ds.getKeyProvider().getKey(m), grid, m, ComponentHelper.ensureHandlers(grid));
  }

  @Override
  public void refreshRow(int row) {
    super.refreshRow(row);
  }

  /**
   * Does nothing with the clicked column index; in this view sorting is offered through the
   * context menu built above.
   */
  protected void onHeaderClick(int column) {
  }
}
