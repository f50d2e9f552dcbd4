/*
 * Builds a filterable navigation tree of NavigationItem on top of SimpleNavigationTree. createTree
 * wires a GXT Tree to a NavigationTreeStore keyed by item id and adds a custom selection model, a
 * collapse/expand context menu, a drag source and a cell that renders titles with tooltips.
 * setRoot fills the store recursively with accessible items, prunes hide-if-empty branches and
 * reapplies the filters that doSelect drives by title substring. select either selects and scrolls
 * to an item at once or, while the tree is detached, parks it in syncItem for onAttach. Selection
 * handlers hear only the explicit events the selection model fires on Enter and on clicks.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.dnd.core.client.DndDragStartEvent;
import com.sencha.gxt.dnd.core.client.DndDropEvent;
import com.sencha.gxt.dnd.core.client.TreeDragSource;
import com.sencha.gxt.widget.core.client.button.Tools;
import com.sencha.gxt.widget.core.client.event.XEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.tips.QuickTip;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeSelectionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.common.gwt.client.util.GwtUtils;

public class NavigationTree extends
    SimpleNavigationTree<NavigationItem, String> implements HasSelectionHandlers<NavigationItem> {

  /**
   * Shared GXT tool icon bundle; only the minus and plus icons of the context menu come from it.
   */
  protected static Tools tools = GWT.create(Tools.class);

  /**
   * Assigned in createTree and used by every store operation afterwards, so setRoot and select
   * need createTree to have run first.
   */
  protected NavigationTreeStore treeStore;
  /**
   * Item passed to select while the tree was detached; onAttach selects it and resets this to
   * null.
   */
  private NavigationItem syncItem = null;


  /**
   * Default setup that also applies the navigator colours, scrollbar and search-bar styles and the
   * filter input's font.
   */
  public NavigationTree() {
    super(new NavigationTreeAppearance());
    filterBar.setHeight(28);
    filterBar.addStyleName(AbiCommonResources.CSS.navigationSearchBar());

    container.addStyleName(AbiCommonResources.CSS.bgNavigatorColor());
    container.addStyleName(AbiCommonResources.CSS.navigationScrollBar());
    inputElement.applyStyles("color: #d8dcee; font-size: 14px;");
  }

  /**
   * Unlike the default constructor, this applies none of the extra styling.
   */
  public NavigationTree(NavigationTreeAppearance appearance) {
    super(appearance);
  }

  @Override
  public HandlerRegistration addSelectionHandler(SelectionHandler<NavigationItem> handler) {
    // Registered on the selection model, which fires SelectionEvents itself on Enter and on clicks
    // outside the expand joint.
    return getTree().getSelectionModel().addSelectionHandler(handler);
  }

  @Override
  public Tree<NavigationItem, String> createTree() {
    treeStore = new NavigationTreeStore();
    // Read-only value provider: the displayed string is the title, and setValue ignores edits.
    Tree<NavigationItem, String> tree = new Tree<NavigationItem, String>(treeStore, new ValueProvider<NavigationItem, String>() {
      @Override
      public String getPath() {
        return "title";
      }

      @Override
      public String getValue(NavigationItem object) {
        return object.getTitle();
      }

      @Override
      public void setValue(NavigationItem object, String value) {
      }
    }, new NavigationTreeAppearance()) {

      @Override
      public boolean isLeaf(NavigationItem model) {
        // A node counts as a leaf only if the store has no children for it and its own child list
        // is null or empty.
        return super.isLeaf(model) && (model.getChilds() == null || model.getChilds().isEmpty());
      }

      // Overridden as a no-op, so focus calls on the tree itself move no focus.
      public void focus() {
      }

    };
    tree.setSelectionModel(new NavigationTreeSelectionModel());
    tree.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);

    // An item's own icon wins. Otherwise a node with no children in the store gets the document
    // icon, and a parent gets null, which leaves the icon to the tree.
    tree.setIconProvider(model -> {
      if(model.getIcon() != null)
        return model.getIcon();
      if (!treeStore.hasChildren(model)) {
        return CommonResources.$.document();
      }
      return null;
    });

    tree.setCell(new NavigationItemCell());

    new QuickTip(tree) {
      // no tooltip for item text that is fully visible in the tree
      @Override
      protected void onTargetOver(Event ce) {
        final Element t = ce.getEventTarget().cast();
        // This class is the span written by NavigationItemCell. The tip is skipped when that span
        // fits fully inside the tree element, so only clipped titles show it.
        if (t.hasClassName("NavigationTreeText-wrapper")) {
          if (GwtUtils.isElementFullyVisibleIn(t, tree.getElement())) {
            return;
          }
        }
        super.onTargetOver(ce);
      }
    };

    // The context menu collapses or expands the selected node. The final false in setExpanded
    // means only that node changes, not its descendants.
    Menu menu = new AbiMenu();
    MenuItem menuItem = new MenuItem("Свернуть", tools.resources().minusIcon());
    menuItem.addSelectionHandler(event -> {
      NavigationItem selected = getTree().getSelectionModel().getSelectedItem();
      if (selected != null) {
        getTree().setExpanded(selected, false, false);
      }
    });
    menu.add(menuItem);

    menuItem = new MenuItem("Развернуть", tools.resources().plusIcon());
    menuItem.addSelectionHandler(event -> {
      NavigationItem selected = getTree().getSelectionModel().getSelectedItem();
      if (selected != null) {
        getTree().setExpanded(selected, true, false);
      }
    });
    menu.add(menuItem);

    tree.setContextMenu(menu);
    // The menu is cancelled when nothing is selected or the selected item has no children, since
    // collapse and expand would do nothing.
    tree.addBeforeShowContextMenuHandler(event -> {
      NavigationItem selected = getTree().getSelectionModel().getSelectedItem();
      event.setCancelled(selected == null || selected.getChilds().isEmpty());
    });

    // The drag source attaches itself to the tree in its constructor, so no reference is kept.
    new NavigationTreeDragSource(tree);

    return tree;
  }

  @Override
  public boolean doSelect(Store<NavigationItem> store, NavigationItem parent, NavigationItem item, String filter) {
    String name = item.getTitle();
    name = name.toLowerCase();
    if (name.indexOf(filter.toLowerCase()) != -1) {
      return true;
    }
    return false;
  }

  public NavigationItem getSelectedItem() {
    return getTree().getSelectionModel().getSelectedItem();
  }


  public Tree<NavigationItem, String> getTreeWidget() {
    return getTree();
  }


  /**
   * Returns false only when an attached tree cannot find the item or the item is filtered out. A
   * detached call and a null item both return true.
   */
  public boolean select(NavigationItem idiModel) {
    if (!getTree().isAttached()) {
      syncItem = idiModel;
    } else {
      if (idiModel != null) {
        // The lookup goes by id key, so a different instance with the same id resolves to the
        // stored model.
        final NavigationItem fModel = treeStore.findModel(idiModel);
        if (fModel != null && !treeStore.isModelFiltered(fModel)) {
          // Scrolling is deferred until after the current event handling, so it runs once the
          // selection has been applied.
          Scheduler.get().scheduleDeferred(() -> {
            getTree().scrollIntoView(fModel);
          });
          getTree().getSelectionModel().select(fModel, false);
        } else {
          return false;
        }
      } else {
        // A null item clears the selection and any parked syncItem.
        getTree().getSelectionModel().deselectAll();
        syncItem = idiModel;
      }
    }
    return true;
  }

  /**
   * The root itself is never stored, and its children become the top-level nodes. Pruning must
   * follow the full load because hasVisibleChildren walks the store, and filters are reapplied
   * last over the final contents.
   */
  public void setRoot(NavigationItem root) {
    treeStore.clear();
    addNavItems(null, root.getChilds());
    postProcessTree();
    treeStore.applyFilters();
  }

  @Override
  protected void onAttach() {
    super.onAttach();
    // Selects an item that select parked while the tree was detached.
    if (syncItem != null) {
      select(syncItem);
      syncItem = null;
    }
    // Focus goes to the filter field after attach work finishes, so typing filters straight away.
    Scheduler.get().scheduleDeferred(() -> {
      getFilterField().focus();
    });
  }


  /**
   * Depth-first load. An inaccessible item is skipped together with its whole subtree, and an item
   * whose id is already stored is skipped along with its children.
   */
  private void addNavItems(NavigationItem parent, List<NavigationItem> items) {
    for (NavigationItem item : items) {
      if (ClientSecurity.get().isAccessible(item)) {
        if (treeStore.findModel(item) != null)
          continue;
        checkDuplicates(Arrays.asList(item));

        if (parent == null) {
          treeStore.add(item);
        } else {
          treeStore.add(parent, item);
        }
        addNavItems(item, item.getChilds());
      }
    }
  }

  /**
   * Throws IllegalStateException on the first item whose id is already in the store. Null or empty
   * input does nothing.
   */
  private void checkDuplicates(List<NavigationItem> items) {
    if (items == null || items.isEmpty()) {
      return;
    }
    for (NavigationItem item : items) {
      NavigationItem found = treeStore.findModel(item);
      if (found != null) {
        throw new IllegalStateException("NavigationModel Tree already contains " + item);
      }
    }
  }

  /**
   * True when the node is a stored leaf with a token, or any descendant is. For example, a folder
   * whose only child is a leaf with a null token yields false.
   */
  private boolean hasVisibleChildren(NavigationItem navigationItem) {
    if (treeStore.getChildCount(navigationItem) == 0) {
      return navigationItem.getToken() != null;
    } else {
      boolean res = false;
      for (NavigationItem child : treeStore.getChildren(navigationItem)) {
        if (hasVisibleChildren(child)) {
          res = true;
          break;
        }
      }
      return res;
    }
  }

  private void postProcessTree() {

    // The copy is iterated because removal changes the store. The findModel check skips items
    // already removed with a pruned ancestor.
    for (NavigationItem ni : new ArrayList<>(treeStore.getAll())) {
      if (treeStore.findModel(ni) == null)
        continue;

      if (ni.isHideIfEmpty()) {
        if (hasVisibleChildren(ni) == false) {
          treeStore.remove(ni);
          continue;
        }
      }
    }
  }

  /**
   * Store keyed by NavigationItem.getId, so findModel and duplicate checks compare ids.
   */
  protected static class NavigationTreeStore extends TreeStore<NavigationItem> {
    public NavigationTreeStore() {
      super(new ModelKeyProvider<NavigationItem>() {
        @Override
        public String getKey(NavigationItem item) {
          return item.getId();
        }
      });
    }

    @Override
    public void applyFilters() {
      super.applyFilters();
    }

    /**
     * True when the item's id is absent or its stored model is missing from getAll, which under
     * active filters lists only the items that pass.
     */
    public boolean isModelFiltered(NavigationItem model) {
      Preconditions.checkNotNull(model);
      final NavigationItem found = this.findModel(model);

      if (found == null)
        return true;
      return !getAll().contains(found);
    }
  }

  protected static class NavigationTreeSelectionModel extends TreeSelectionModel<NavigationItem> {
    /**
     * Set by arrow-key navigation and cleared by Enter.
     */
    private boolean onKeyNav = false;

    @Override
    public void bindTree(Tree<NavigationItem, ?> tree) {
      super.bindTree(tree);
      // Replaces the default key handling only when it is bound to a component: the old one is
      // unbound, and arrows delegate to the standard handlers.
      if (keyNav.getComponent() != null) {
        keyNav.bind(null);

        keyNav = new KeyNav() {
          public void onDown(NativeEvent evt) {
            onKeyNav = true;
            NavigationTreeSelectionModel.this.onKeyDown(evt);
          }

          // Enter is the keyboard way to fire a SelectionEvent for the current selection.
          public void onEnter(NativeEvent evt) {
            onKeyNav = false;
            NavigationItem item = getSelectedItem();
            if (item != null) {
              SelectionEvent.fire(NavigationTreeSelectionModel.this, getSelectedItem());
            }
          }

          public void onLeft(NativeEvent evt) {
            onKeyNav = true;
            NavigationTreeSelectionModel.this.onKeyLeft(evt);
          }

          public void onRight(NativeEvent evt) {
            onKeyNav = true;
            NavigationTreeSelectionModel.this.onKeyRight(evt);
          }

          public void onUp(NativeEvent e) {
            onKeyNav = true;
            NavigationTreeSelectionModel.this.onKeyUp(e);
          }
        };

        keyNav.bind(tree);
      }
    }

    @Override
    protected void doSingleSelect(NavigationItem model, boolean suppressEvent) {
      // Always passes true to suppress the built-in selection event, so arrow keys move the
      // highlight without notifying handlers.
      super.doSingleSelect(model, true);
      if (mouseDown == false && onKeyNav != true) {
        onKeyNav = false;
      }
    }

    @Override
    protected void onMouseClick(ClickEvent event) {
      super.onMouseClick(event);
      // A click fires a SelectionEvent unless it hit the expand/collapse joint, so toggling a
      // folder does not count as choosing it.
      if (!checkClickEventWasOnJointElement(event) && getSelectedItem() != null) {
        SelectionEvent.fire(this, getSelectedItem());
      }
    }

    // true if the click hit the expand/collapse joint of a node
    private boolean checkClickEventWasOnJointElement(ClickEvent event) {
      XEvent e = event.getNativeEvent().cast();
      Tree.TreeNode<NavigationItem> node = tree.findNode(e.getEventTarget().cast());
      if (node != null) {
        Element jointEl = tree.getView().getJointElement(node);
        if (jointEl != null && e.within(jointEl))
          return true;
      }
      return false;
    }

  }

  /**
   * Drag source in the "navigationTree" group, so only drop targets of the same group accept its
   * items.
   */
  protected static class NavigationTreeDragSource extends TreeDragSource<NavigationItem> {
    public NavigationTreeDragSource(Tree<NavigationItem, String> tree) {
      super(tree);
      setGroup("navigationTree");
    }

    @Override
    protected void onDragDrop(DndDropEvent event) {
    }

    @Override
    protected void onDragStart(DndDragStartEvent event) {
      // Dragging starts only from a selectable part of a node whose item has a token and no
      // children. The item becomes the drag data and its title the status text, and every other
      // start is cancelled.
      Element startTarget = event.getDragStartEvent().getStartElement().cast();
      Tree.TreeNode<NavigationItem> start = getWidget().findNode(startTarget);
      if (start != null && getWidget().getView().isSelectableTarget(start.getModel(), startTarget)) {
        NavigationItem selected = start.getModel();
        if (selected.getToken() == null) {
          event.setCancelled(true);
          return;
        } else if (!selected.getChilds().isEmpty()) {
          event.setCancelled(true);
          return;
        } else {
          event.setData(selected);
          event.getStatusProxy().update(selected.getTitle());
        }
      } else {
        event.setCancelled(true);
      }
    }

  }

  /**
   * Renders the title inside a span with the NavigationTreeText-wrapper class, which the QuickTip
   * override looks for, plus an escaped qtip attribute holding the title.
   */
  protected static class NavigationItemCell extends AbstractCell<String> {
    protected NavigationItemCell() {
      super();
    }

    @Override
    public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
      String text = null;
      if (value != null) {
        text = value.toString();
      }

      sb.append(SafeHtmlUtils.fromSafeConstant("<span class=\'NavigationTreeText-wrapper' qtip=\'" + SafeHtmlUtils.htmlEscape(String.valueOf(text)) + "'" + ">"));
      // An empty title renders a non-breaking space, so the span is never empty.
      sb.append(Util.isEmptyString(text) ? SafeHtmlUtils.fromTrustedString("&#160;") : SafeHtmlUtils.fromString(text));
      sb.append(SafeHtmlUtils.fromSafeConstant("</span>"));
    }

  }
}
