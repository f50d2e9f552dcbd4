package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.grid;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnHeader;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeStyle;
import com.sencha.gxt.widget.core.client.tree.TreeView;

import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnHeader;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridCellContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;

/**
 * View of {@link StimateGrid}. The grid's store is filled by the view from the grid's loader: when
 * the view is refreshed with an empty store, the loader's records are read and put into the store.
 * The tree column shows grouped records as tree nodes (indent by level, joint that expands or
 * collapses the group).
 */
public class StimateGridView extends GridView<Record> {

  private final ColumnConfig<Record, ?> treeColumn;
  private final StimateGridAppearance stimateAppearance;
  private final Tree.TreeAppearance treeAppearance;
  private final TreeStyle treeStyle = new TreeStyle();

  /**
   * True while records are read from the loader, so a refresh meanwhile does not start a second
   * read.
   */
  private boolean loadingData;
  /**
   * Record to scroll to once the store is filled.
   */
  private Record pendingVisible;

  public StimateGridView(ColumnConfig<Record, ?> treeColumn, StimateGridAppearance appearance, Tree.TreeAppearance treeAppearance) {
    super(appearance);
    this.treeColumn = treeColumn;
    this.stimateAppearance = appearance;
    this.treeAppearance = treeAppearance;
    setEmptyText("Данные не найдены");
    setColumnLines(true);
    setStripeRows(true);
  }

  public ColumnConfig<Record, ?> getTreeColumn() {
    return treeColumn;
  }

  private native void setHeaderInternal(ColumnHeader<Record> header) /*-{
    this.@com.sencha.gxt.widget.core.client.grid.GridView::header = header;
  }-*/;

  @Override
  protected void initHeader() {
    if (getHeader() == null) {
      setHeaderInternal(new AbiColumnHeader<Record>(grid, cm));
    }
    getHeader().setMenuFactory(this::createContextMenu);
    getHeader().setSplitterWidth(splitterWidth);
  }

  @Override
  public AbiColumnHeader<Record> getHeader() {
    return (AbiColumnHeader<Record>) super.getHeader();
  }

  public void setHeaderHeight(int height) {
    getHeader().setHeight(height);
    layout();
  }

  /**
   * GXT's column menu without its two sort items, which sort through the empty doSort: GridRecordSetView2 adds the
   * ones that the server sorts by.
   */
  @Override
  public Menu createContextMenu(int colIndex) {
    Menu menu = super.createContextMenu(colIndex);
    if (cm.isSortable(colIndex)) {
      menu.remove(0);
      menu.remove(0);
    }
    return menu;
  }

  public void refresh() {
    refresh(false);
  }

  /**
   * The server sorts the records (a header's click or a column menu's sort is sent by GridRecordSetView2), so the
   * store keeps the order it loads them in; a sort of the store would compare the records' values, which are not
   * comparable.
   */
  @Override
  protected void doSort(int colIndex, SortDir sortDir) {
  }

  /**
   * A loader initialized before the view was ready gets its records read once the view is ready.
   */
  @Override
  protected void init(Grid<Record> grid) {
    super.init(grid);
    grid.addViewReadyHandler(e -> {
      if (needsData()) {
        loadData();
      }
    });
  }

  /**
   * With an empty store, first fills it from the loader (the store change refreshes the view).
   */
  @Override
  public void refresh(boolean headerToo) {
    if (needsData()) {
      loadData();
      if (headerToo && grid != null && grid.isViewReady()) {
        getHeader().refresh();
      }
      return;
    }
    super.refresh(headerToo);
  }

  private StimateBufferedLoader getLoader() {
    return grid instanceof StimateGrid ? ((StimateGrid) grid).getStimateLoader() : null;
  }

  private boolean needsData() {
    StimateBufferedLoader loader = getLoader();
    return grid != null && grid.isViewReady() && ds.size() == 0 && loader != null && loader.initialized()
        && loader.totalSize() > 0;
  }

  private void loadData() {
    if (loadingData) {
      return;
    }
    loadingData = true;
    StimateBufferedLoader loader = getLoader();
    loader.getRecords(0, loader.totalSize(), new AsyncCallback<List<Record>>() {
      @Override
      public void onFailure(Throwable caught) {
        loadingData = false;
        pendingVisible = null;
        StimateGridView.super.refresh(false);
      }

      @Override
      public void onSuccess(List<Record> result) {
        ds.replaceAll(result);
        loadingData = false;
        if (result.isEmpty()) {
          StimateGridView.super.refresh(false);
        }
        if (pendingVisible != null) {
          Record toShow = pendingVisible;
          pendingVisible = null;
          makeVisible(toShow);
        }
      }
    });
  }

  /**
   * Scrolls the record's row into view; with an empty store, once the store is filled.
   */
  public void makeVisible(Record record) {
    if (record == null) {
      return;
    }
    if (needsData() || loadingData) {
      pendingVisible = record;
      if (!loadingData) {
        loadData();
      }
      return;
    }
    Record inStore = ds.findModel(record);
    int row = inStore != null ? ds.indexOf(inStore) : -1;
    if (row >= 0) {
      ensureVisible(row, 0, false);
    }
  }

  public void scrollPageDown() {
    scroller.setScrollTop(scroller.getScrollTop() + scroller.getClientHeight());
  }

  public void scrollPageUp() {
    scroller.setScrollTop(Math.max(0, scroller.getScrollTop() - scroller.getClientHeight()));
  }

  /**
   * Tells the status bar to show the loader's record count and the selection anew (the record set
   * control fills the info); what a card showed before (its record's position) is cleared.
   */
  public void fireUpdateStatusBar() {
    if (grid != null) {
      HashMap<String, String> info = new HashMap<String, String>();
      info.put("total", String.valueOf(getLoader().totalSize()));
      grid.fireEvent(new UpdateStatusBarEvent(info, true));
    }
  }

  /**
   * Shows the loading icon in place of the joint of the record's row while its group is expanded
   * or collapsed.
   */
  public void onLoading(Record record) {
    int row = ds.indexOf(record);
    if (row < 0) {
      return;
    }
    Element rowElement = getRow(row);
    if (rowElement == null) {
      return;
    }
    XElement joint = treeAppearance.findJointElement(rowElement.<XElement>cast());
    if (joint != null) {
      Element loading = AbstractImagePrototype.create(treeAppearance.loadingIcon()).createElement();
      loading.setClassName(joint.getClassName());
      joint.getParentElement().replaceChild(loading, joint);
    }
  }

  public boolean isJointElement(EventTarget target) {
    return Element.is(target) && treeAppearance.isJointElement(Element.as(target).<XElement>cast());
  }

  /**
   * True for an element inside a row body (the expanded part of a row), not in a row itself.
   */
  public boolean isInRowBody(Element elem) {
    if (elem == null || grid == null) {
      return false;
    }
    Element gridElement = grid.getElement();
    String rowBodyClassName = getAppearance().styles().rowBody();
    Element parent = elem.getParentElement();
    while (parent != null && parent != gridElement) {
      if (parent.<XElement>cast().hasClassName(rowBodyClassName)) {
        return true;
      }
      parent = parent.getParentElement();
    }
    return false;
  }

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

  public Cell.Context createCellRenderingContext(Cell<?> cell, int rowIndex, int colIndex, Record m) {
    return new GridCellContext<Record>(rowIndex, colIndex, ds.getKeyProvider().getKey(m), grid, m,
        ComponentHelper.ensureHandlers(grid));
  }

  /**
   * Renders cells with the grid cell context; the tree column as a tree node.
   */
  @Override
  protected <N> SafeHtml getRenderedValue(int rowIndex, int colIndex, Record m, ListStore<Record>.Record record) {
    SafeHtml value;
    Cell<N> cell = cm.getCell(colIndex);
    if (cell != null) {
      N val = record != null ? record.getValue(cm.<N>getValueProvider(colIndex)) : cm.<N>getValueProvider(colIndex).getValue(m);
      SafeHtmlBuilder sb = new SafeHtmlBuilder();
      cell.render(createCellRenderingContext(cell, rowIndex, colIndex, m), val, sb);
      value = sb.toSafeHtml();
    } else {
      value = super.getRenderedValue(rowIndex, colIndex, m, record);
    }
    if (treeColumn != null && cm.getColumn(colIndex) == treeColumn) {
      Tree.Joint joint = m.isGrouped() ? (m.isCollapsed() ? Tree.Joint.COLLAPSED : Tree.Joint.EXPANDED) : Tree.Joint.NONE;
      SafeHtmlBuilder sb = new SafeHtmlBuilder();
      treeAppearance.renderNode(sb, XDOM.getUniqueId(), value, treeStyle, null, false, Tree.CheckState.UNCHECKED, joint,
          m.getLevel(), TreeView.TreeViewRenderMode.ALL);
      return sb.toSafeHtml();
    }
    return value;
  }

  /**
   * Group rows get the row group style in addition to the style the configuration gives.
   */
  @Override
  public void setViewConfig(final GridViewConfig<Record> viewConfig) {
    super.setViewConfig(new GridViewConfig<Record>() {
      @Override
      public String getColStyle(Record model, ValueProvider<? super Record, ?> valueProvider, int rowIndex, int colIndex) {
        return viewConfig != null ? viewConfig.getColStyle(model, valueProvider, rowIndex, colIndex) : "";
      }

      @Override
      public String getRowStyle(Record model, int rowIndex) {
        String style = viewConfig != null ? viewConfig.getRowStyle(model, rowIndex) : "";
        if (model != null && model.isGroup()) {
          style = (style == null || style.isEmpty() ? "" : style + " ") + stimateAppearance.styles().rowGroup();
        }
        return style;
      }
    });
  }
}
