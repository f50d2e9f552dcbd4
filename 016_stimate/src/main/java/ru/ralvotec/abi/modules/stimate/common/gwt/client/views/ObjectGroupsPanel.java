/*
 * A GXT content panel that shows a tree of object groups in a one-column tree grid, with optional
 * checkboxes, inline renaming and a context menu for adding and deleting sections. Loading goes
 * through the rpc: loadObjectGroupsInternal masks the panel and calls rpc.loadObjectGroups.
 * onObjectGroupsLoaded then keeps the loaded parent, children and current id in fields, and
 * setData puts them into the tree store once both the load has finished and the grid view is
 * ready, whichever of the two comes second. A TreeLoader fetches the children of non-leaf nodes on
 * demand through the same path, and it is detached when a root load already brought every subtree.
 * Inserts and deletes change the store only after the rpc succeeds, while a rename commits the
 * store first and then sends the update.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.data.shared.IconProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.event.CheckChangeEvent;
import com.sencha.gxt.widget.core.client.event.CheckChangedEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.AbiClientException;
import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleMenuItem;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.CheckableTreeGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGridMessages;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.resources.RefBooksResources;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.events.BeforeDataLoadEvent;
import ru.ralvotec.common.gwt.client.events.DataLoadedEvent;

public class ObjectGroupsPanel extends ContentPanel  implements SelectionChangedEvent.HasSelectionChangedHandlers<TreeItem>, BeforeDataLoadEvent.HasBeforeDataLoadEventHandlers, DataLoadedEvent.HasDataLoadedEventHandlers
{

    /**
     * Keys that tie the actions built in createContextMenu to the lookups in checkMenuItems, so
     * both places must use the same strings.
     */
    private static final String ACTION_CREATE = "create";
    private static final String ACTION_CREATE_CHILD = "createChild";
    private static final String ACTION_DELETE = "delete";

    /**
     * Hint texts for the three actions; DELETE is also the prefix to which checkMenuItems appends
     * the selected item's name in quotes.
     */
    private static final String CREATE = "Добавить раздел";
    private static final String CREATE_CHILD = "Добавить подраздел";
    private static final String DELETE = "Удалить раздел";

    /**
     * Key under which each server-built menu item keeps its TreeMenuItem through setData.
     */
    private static final String MENU_ITEM_KEY = "menu_item_key";

    /**
     * Generated property access: key() reads id and serves as the tree store key, text() reads
     * text and feeds the only column.
     */
    private static final TreeItemProperties treeItemProperties = GWT.create(TreeItemProperties.class);
    protected TreeStore<TreeItem> treeStore;
    protected CheckableTreeGrid<TreeItem> grid;


    protected LoadableAbiMenu menu;

    /**
     * Item captured when an edit starts and used when the edit completes to send the update with
     * its parent id.
     */
    protected TreeItem currItem;
    /**
     * Extra menu items currently shown, kept so the next setAdditionalMenu call can take them out
     * again.
     */
    private List<Item> additionalMenuItems;
    private SeparatorMenuItem additionalSeparator;
    /**
     * Kept in a field because setData detaches it from the grid and may need to attach it again on
     * a later root load.
     */
    private TreeLoader<TreeItem> treeLoader;

    /**
     * True only after a load whose result held at least one item.
     */
    private boolean objectGroupsExists;
    /**
     * Stays false until the first load succeeds; until then the view-ready handler does not call
     * setData and setCheckedSelection only stores its ids.
     */
    private boolean initialized;

    private String objRef;


    private boolean checkable;
    private ActionsList actions;

    /**
     * Handler attached to every non-separator item built from the server menu; selecting one only
     * shows its title in a browser alert.
     */
    private final SelectionHandler<Item> menuSelectionHandler = new SelectionHandler<Item>()
    {

        @Override
        public void onSelection(SelectionEvent<Item> event)
        {
            Window.alert(event.getSelectedItem().getTitle());
        }
    };

    private static final RefBooksResources refBooksResources = RefBooksResources.INSTANCE;

    private ObjectGroupsPanelRpc rpc;


    private GroupsContext context;

    private AbiGridInlineEditing<TreeItem> groupsTreeEditing;
    private ColumnConfig<TreeItem, String> textColumnConfig;

    /**
     * These three fields carry the last load from onObjectGroupsLoaded to setData, which may run
     * later when the grid view becomes ready: the id to select, the node whose children were
     * requested (null for a root load) and the items returned for it.
     */
    private String current;
    private TreeItem parent;
    private List<TreeItem> children;
    /**
     * Decides whether the text column has an editor and whether the create and delete actions are
     * enabled.
     */
    private boolean editable = true;

    /**
     * Ids given to setCheckedSelection before the first load; setData applies them after that load
     * and then clears the field.
     */
    private Collection<String> checkedAfterLoad;


    /**
     * Each constructor sets checkable before calling init, because createGrid inside init reads
     * it.
     */
    public ObjectGroupsPanel(GroupsContext context, ObjectGroupsPanelRpc rpc, boolean checkable)
    {
        this.checkable = checkable;
        init(context, rpc);
    }

    public ObjectGroupsPanel(GroupsContext context, ObjectGroupsPanelRpc rpc)
    {
        this.checkable = false;
        init(context, rpc);
    }

    public ObjectGroupsPanel(String module, GroupsContext context, boolean checkable)
    {
        this.checkable = checkable;
        init(context, new BaseObjectGroupsPanelRpc(module, context));
    }

    public ObjectGroupsPanel(String sectionId, String module, String objType)
    {
        this(sectionId, module, objType, false);
    }

    /**
     * Builds its own GroupsContext and hands the same object to init and to the new rpc, so both
     * see the values the panel writes into it.
     */
    public ObjectGroupsPanel(String sectionId, String module, String objType, boolean checkable)
    {
        this.checkable = checkable;
        this.context = new GroupsContext(sectionId, objType);
        init(context, new BaseObjectGroupsPanelRpc(module, context));
    }

    @Override
    public HandlerRegistration addBeforeDataLoadEventHandler(BeforeDataLoadEvent.BeforeDataLoadEventHandler handler) {
        return addHandler(handler, BeforeDataLoadEvent.TYPE);
    }

    /**
     * These delegate to the grid, which init creates, so they can be used right after
     * construction.
     */
    public HandlerRegistration addCheckChangedHandler(CheckChangedEvent.CheckChangedHandler<TreeItem> handler) {
        return grid.addCheckChangedHandler(handler);
    }

    public HandlerRegistration addCheckChangeHandler(CheckChangeEvent.CheckChangeHandler<TreeItem> handler) {
        return grid.addCheckChangeHandler(handler);
    }

    @Override
    public HandlerRegistration addDataLoadedEventHandler(DataLoadedEvent.DataLoadedEventHandler handler) {
        return addHandler(handler, DataLoadedEvent.TYPE);
    }

    @Override
    public HandlerRegistration addSelectionChangedHandler(SelectionChangedEvent.SelectionChangedHandler<TreeItem> handler)
    {
        return grid.getSelectionModel().addSelectionChangedHandler(handler);
    }

    public List<TreeItem>  getCheckedItems()
    {
        return grid.getCheckedSelection();
    }

    public TreeGrid<TreeItem> getGroupsTreeGrid()
    {
        return grid;
    }

    public String getObjRef() {
        return objRef;
    }

    public TreeItem getSelectedItem()
    {
        return grid.getSelectionModel().getSelectedItem();
    }

    public String getSelectedItemId()
    {
        // Null when nothing is selected; otherwise the id of the selected item.
        return getSelectedItem() == null ? null : getSelectedItem().getId();
    }

    public String getSelectedItemName()
    {
        return getSelectedItem() == null ? null : getSelectedItem().getText();
    }

    public boolean hasObjectGroups()
    {
        return this.objectGroupsExists;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Records the id as active in the context, then clears and reloads from the root; after the
     * load, setData picks the node to select from the current id in the result.
     */
    public void loadAndSelect(String id)
    {
        context.setActiveId(id);
        reloadRootObjectGroups(null);
    }

    public void loadObjectGroups(final String groupId, final String objRef)
    {
        loadObjectGroups(groupId, objRef, null);
    }

    public void reloadRootObjectGroups(final String objRef)
    {
        reloadRootObjectGroups(null, objRef);
    }

    public void reloadRootObjectGroups(String groupId, String objRef)
    {
        reloadRootObjectGroups(groupId, objRef, null);
    }


    /**
     * The store must be cleared first: replaceChildrenRecursively throws when a loaded item's id
     * is already in the store, so reloading the root over items that are still shown would fail.
     */
    public void reloadRootObjectGroups(String groupId, String objRef, AsyncCallback<TreeItem[]> callback)
    {
        treeStore.clear();
        loadObjectGroups(groupId, objRef, callback);
    }


    /**
     * Выбрать в дереве элемент groups с указанным id.
     * Узлы, являющиеся предками у найденного узла - раскрываются.
     * @param id идентификатор узла, который нужно выбрать
     * @return true - если такой уже был загружен и смог выбраться
     */
    public boolean selectItem(String id)
    {

        // Only finds nodes already in the store; an id under a parent whose children were never
        // loaded gives false.
        final TreeItem item = treeStore.findModelWithKey(id);
        if (item != null)
        {
            TreeItem parentItem = item;
            // Climbs the ancestors and stops at the root or at the first ancestor whose own
            // expanded flag is set. Example: for C under B under A, with B's flag unset and A's
            // set, B is expanded and the loop ends at A.
            while ((parentItem = treeStore.getParent(parentItem)) != null && !parentItem.isExpanded())
            {
                grid.setExpanded(parentItem, true); // раскрываем иерархию
            }

            // Passing false replaces any earlier selection instead of adding to it.
            grid.getSelectionModel().select(item, false);
            return true;
        }
        return false;
    }

    /**
     * Earlier extra items are removed before new ones are added, so calling this again does not
     * pile them up. The separator added with them is removed along with them.
     */
    public void setAdditionalMenu(List<Item> additionalMenu)
    {
        //удаляем предыдущие дополнительные элементы контекстного меню
        if (additionalMenuItems != null && !additionalMenuItems.isEmpty())
        {
            for (Item item : additionalMenuItems)
            {
                menu.remove(item);
            }
        }
        if (additionalSeparator != null)
        {
            menu.remove(additionalSeparator);
            additionalSeparator = null;
        }

        // The caller's list itself is kept, and the next call removes exactly the items in it.
        additionalMenuItems = additionalMenu;
        if (additionalMenuItems != null && !additionalMenuItems.isEmpty())
        {
            // вставляем сепаратор
            additionalSeparator = new SeparatorMenuItem();
            menu.add(additionalSeparator);
            // добавим дополнительные элементы
            for (Item item : additionalMenuItems)
            {
                menu.add(item);
            }
        }
    }

    /**
     * Turns auto-expand on for the grid; nothing in this class turns it off again.
     */
    public void setAutoExpand() {
        grid.setAutoExpand(true);
    }

    /**
     * Adds or removes the text editor at once; the menu actions take up the new flag the next time
     * checkMenuItems runs, when the menu loads.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
        if (editable) {
            groupsTreeEditing.addEditor(textColumnConfig, new TextField());
        } else {
            groupsTreeEditing.removeEditor(textColumnConfig);
        }
    }

    /**
     * Hook for subclasses to place the grid differently; by default it becomes the panel's
     * content.
     */
    protected void addGrid(CheckableTreeGrid<TreeItem> grid)
    {
        this.add(grid);
    }

    /**
     * A node counts as loaded when it has children in the store or is marked as a leaf. Example: a
     * non-leaf node with no children in the store makes this false, so expanding it still needs
     * the tree loader.
     */
    protected boolean calculateAllChildrenLoaded()
    {
        for (TreeItem gr : treeStore.getAll())
        {
            if (!treeStore.hasChildren(gr) && !gr.isLeaf())
            {
                return false;
            }
        }
        return true;

    }

    /**
     * Overridable rules behind the enabled state of the create-child and delete actions and behind
     * doRemove; the defaults allow everything except deleting items that are not marked deletable.
     */
    protected boolean canDelete(TreeItem treeItem)
    {
        return treeItem.isCanDelete();
    }

    protected boolean canInsertChild(TreeItem sel)
    {
        return true;
    }

    protected boolean checkCanRemove(TreeItem treeItem)
    {
        return true;
    }

    protected ColumnConfig<TreeItem, String> createColumnConfig()
    {
        return new ColumnConfig<TreeItem, String>(treeItemProperties.text());
    }

    /**
     * Builds a single-column tree grid with hidden headers and force-fit width, wired to keep the
     * context's active id in step with the selection.
     */
    protected CheckableTreeGrid<TreeItem> createGrid(TreeStore<TreeItem> groupsStore, ColumnConfig<TreeItem, String> textColumnConfig)
    {
        List<ColumnConfig<TreeItem, ?>> columns = new ArrayList<ColumnConfig<TreeItem, ?>>();
        columns.add(textColumnConfig);
        ColumnModel<TreeItem> cm = new ColumnModel<TreeItem>(columns);

        CheckableTreeGrid<TreeItem> grid = new CheckableTreeGrid<TreeItem>(groupsStore, cm, textColumnConfig);
        // The replaced model's fireSelectionChange sends a SelectionChangedEvent carrying its
        // selected list.
        grid.setSelectionModel(new GridSelectionModel<TreeItem>()
        {
            protected void fireSelectionChange()
            {
                fireEvent(new SelectionChangedEvent(selected));
            }
        });
        grid.setCheckable(checkable);
        grid.ensureDebugId("ObjectGroupsPanel");
        // Each selection writes the selected id into the context as the active id.
        grid.getSelectionModel().addSelectionHandler(event -> context.setActiveId(event.getSelectedItem().getId()));
        // When a load finishes before the view is ready, onObjectGroupsLoaded skips setData and
        // this handler runs it instead; the initialized check keeps it from running before any
        // data has arrived.
        grid.addViewReadyHandler(event -> {
            if (initialized) {
                setData();
            }
        });
        // Collapsing a node while nothing is selected selects that node.
        grid.addCollapseHandler(e -> {
            if (grid.getSelectionModel().getSelectedItem() == null) {
                grid.getSelectionModel().select(e.getItem(), false);
            }
        });
        grid.setHideHeaders(true);
        grid.getView().setForceFit(true);
        grid.setBorders(false);
        grid.setExpandOnDoubleClick(false);
        return grid;
    }

    protected IconProvider<TreeItem> createIconProvider()
    {
        // A non-empty icon loses one leading slash; if the rest parses as an integer it is taken
        // as a built-in 16-pixel icon, otherwise as an external image path. Example: "/7" becomes
        // "7" and gives StimateIcon(16, 7), while "img/a.png" throws NumberFormatException and is
        // loaded externally. With no icon, leaves get the reference-book image and other nodes
        // none.
        return model -> {
            String iconUri = model.getIcon();
            if (!Strings.isNullOrEmpty(iconUri))
            {
                if (iconUri.startsWith("/"))
                {
                    iconUri = iconUri.substring(1);
                }
                try
                {
                    return StimateIconsHelper.getImageResource(new StimateIcon(16, Integer.valueOf(iconUri)));
                }
                catch (NumberFormatException nfe)
                {
                    return ImageUtils.getExternalImageResource(iconUri); //EXTERNAL
                }
            }
            else if (model.isLeaf())
            {
                return refBooksResources.refbook();
            }
            return null;
        };
    }

    /**
     * The new child is always marked as a leaf. Under a leaf parent the parent's flag is cleared
     * and its children are replaced by the single new child; otherwise the child is appended. The
     * parent is then expanded and the child is selected and opened for editing after a delay.
     */
    protected void doInsertInternal(TreeItem parent, TreeItem child)
    {
        // вставка в store
        child.setLeaf(true);
        if (parent == null)
        {
            treeStore.add(child);
        }
        else
        {
            if (parent.isLeaf())
            {
                parent.setLeaf(false); // снимаем флаг leaf с родительской
                treeStore.replaceChildren(parent, Collections.singletonList(child));
            }
            else
            {
                // вставка в store
                treeStore.add(parent, child);
            }
            if (!grid.isExpanded(parent))
            {
                //открываем родительский элемент
                grid.setExpanded(parent, true);
            }
        }
        // выделим и начнём редактирование
        selectItemAndStartEditing(child.getId());
    }

    /**
     * Returns null for top-level items, and rpc.update receives that null as the parent id.
     */
    protected String getParentId(TreeItem sel)
    {
        final TreeItem parent = getGroupsTreeGrid().getTreeStore().getParent(sel);
        return parent != null ? parent.getId() : null;
    }

    protected ObjectGroupsPanelRpc getRpc()
    {
        return rpc;
    }

    /**
     * Default answers at once with an empty list; subclasses can override it to fetch real items.
     */
    protected void loadMenuCallRpc(String module, String objType, AsyncCallback<List<Item>> callback)
    {
        callback.onSuccess(Collections.emptyList());
    }

    /**
     * Stores the load for setData and calls it now only if the view is ready; otherwise the
     * view-ready handler calls it later. DataLoadedEvent fires in both cases, so listeners can
     * receive it before the store has been filled.
     */
    protected void onObjectGroupsLoaded(final String groupId, ObjectGroups result)
    {
        initialized = true;
        objectGroupsExists = result != null && result.getItems() != null && result.getItems().length > 0;
        objRef = result.getObjRef();

        current = result.getCurrent();
        parent = treeStore.findModelWithKey(groupId);
        children = result.getItems() != null ? Arrays.asList(result.getItems()) : Collections.emptyList();
        if (grid.isViewReady()) {
            setData();
        }
        fireEvent(new DataLoadedEvent());
    }

    /**
     * Checks every direct child id against the store before changing anything and throws
     * AbiClientException on the first duplicate, then recurses into each child's own items, so a
     * nested response fills several levels at once. The check covers one level at a time, so a
     * duplicate deeper down throws after the upper level has already been replaced.
     */
    protected void replaceChildrenRecursively(TreeItem parent, List<TreeItem> children) {
        // проверим что элементы еще не добавлялись
        for (TreeItem item : children) {
            if (treeStore.findModelWithKey(item.getId()) != null) {
                throw new AbiClientException("Ошибка. Данный элемент уже содержится в TreeStore");
            }
        }
        treeStore.replaceChildren(parent, children);
        for (TreeItem child : children) {
            if (child.getItems() != null && child.getItems().length > 0) {
                replaceChildrenRecursively(child, Arrays.asList(child.getItems()));
            }
        }
    }

    /**
     * Waits 300 ms so the inserted row is in place, selects the item, and on the next deferred
     * turn starts editing the text column at the selected row.
     */
    protected void selectItemAndStartEditing(String id)
    {
        new DelayedTask() {
            public void onExecute() {
                selectItem(id);
                if (grid.getSelectionModel().getSelectedItem() != null) {
                    Scheduler.get().scheduleDeferred(()  -> {
                        // The row index comes from the grid's row store, not from the tree store,
                        // and the column index from the position of the text column.
                        int row = grid.getStore().indexOf(grid.getSelectionModel().getSelectedItem());
                        int col = grid.getColumnModel().getColumns().indexOf(textColumnConfig);
                        groupsTreeEditing.startEditing(new Grid.GridCell(row, col));
                    });
                }
            }
        }.delay(300);
    }

    /**
     * Runs each time the menu loads. Creating a section needs only editable; creating a child and
     * deleting also need a selection and the matching hook. Example: with "Sales" selected the
     * delete hint becomes DELETE followed by "Sales" in quotes; with no selection it is DELETE
     * alone.
     */
    private void checkMenuItems()
    {
        TreeItem selectedItem = getSelectedItem();
        final boolean notNull = (null != selectedItem);

        actions.get(ACTION_CREATE).setEnabled(editable);
        actions.get(ACTION_CREATE_CHILD).setEnabled(editable && notNull &&  canInsertChild(selectedItem));
        actions.get(ACTION_DELETE).setEnabled(editable && notNull && canDelete(selectedItem));
        actions.get(ACTION_DELETE).setHint(DELETE + (notNull ? " \"" + selectedItem.getText() + "\"" : ""));
    }

    /**
     * Only an edit that has a cell is saved: the store's pending change is committed, then
     * currItem is sent with its parent id.
     */
    private void completeEditing(CompleteEditEvent<TreeItem> e) {
        if (e.getEditCell() != null) {
            treeStore.commitChanges();
            rpc.update(getParentId(currItem), currItem, new BaseAsyncCallback<>());
        }
    }

    private void createContextMenu()
    {
        menu = new LoadableAbiMenu();

        // Create adds a sibling of the selection under its parent, or at the top level when
        // nothing is selected or the selection is top-level; create-child adds under the
        // selection; delete removes the selection. Hotkeys are Insert and Ctrl+Delete, read from
        // keyboard events on the grid.
        actions = ActionsBuilder.create()
                .action(ACTION_CREATE, () ->  doInsert(getSelectedItem() != null ? treeStore.getParent(getSelectedItem()) : null))
                .hint(CREATE)
                .icon(DocumentFilterPanelImages.INSTANCE.add())
                .hotkey("Insert")
                .action(ACTION_CREATE_CHILD, () ->  doInsert(getSelectedItem()))
                .icon(DocumentFilterPanelImages.INSTANCE.addChild())
                .hint(CREATE_CHILD)
                .action(ACTION_DELETE, () ->  doRemove(getSelectedItem()))
                .hint(DELETE)
                .icon(DocumentFilterPanelImages.INSTANCE.delete())
                .hotkey("Ctrl+Delete").buildActionsList();
        actions.setKeyboardEventsTargets(grid);
        actions.get(ACTION_CREATE).addTo(menu);
        actions.get(ACTION_CREATE_CHILD).addTo(menu);
        actions.get(ACTION_DELETE).addTo(menu);
        // The loader fills the menu from the server for the selected node and refreshes the
        // enabled state of the three actions.
        menu.setLoader(initMenuLoader());
        menu.ensureDebugId("recordSetGridContextMenu");

        setContextMenu(menu);
    }

    private void doInsert(final TreeItem parent)
    {
        // A top-level insert sends "0" as the parent id along with a fixed default name. A result
        // without an id makes Preconditions throw, and nothing is inserted.
        rpc.insert(parent == null ? "0" : parent.getId(), "Новый раздел", new BaseAsyncCallback<TreeItem>() {
            @Override
            public void success(TreeItem result) {
                Preconditions.checkNotNull(result.getId(), "Ошибка добавления новой записи");
                doInsertInternal(parent, result);
            }
        });
    }

    /**
     * The remove hook is checked first, then the user confirms, then the rpc deletes; the store
     * changes only when the rpc succeeds.
     */
    private void doRemove(final TreeItem item)
    {
        if (checkCanRemove(item)) {
            Application.getWorkspace().confirm(RecordSetGridMessages.INSTANCE.deleteConfirmHeading(), RecordSetGridMessages.INSTANCE.deleteConfirmRecordByTitleText(item.getText()), () -> {
                rpc.delete(item, new BaseAsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        doRemoveInternal(item);
                    }
                });
            });
        }
    }

    /**
     * The sibling is taken before removal, while the item still has a place among its siblings.
     * The parent's leaf flag is then recomputed, so removing an only child turns the parent into a
     * leaf. The sibling is selected on a deferred turn; with no sibling nothing is selected.
     */
    private void doRemoveInternal(TreeItem item)
    {
        TreeItem next = getSibling(item);
        final TreeItem parent = treeStore.getParent(item);
        treeStore.remove(item);
        if (parent != null) {
            parent.setLeaf(!treeStore.hasChildren(parent));
        }
        Scheduler.get().scheduleDeferred(() -> {
            if (next != null) {
                selectItem(next.getId());
            }
        });
    }

    // соседний элемент: следующий, а если его нет - предыдущий
    private TreeItem getSibling(TreeItem item) {
        TreeItem next = treeStore.getNextSibling(item);
        if (next == null) {
            next = treeStore.getPreviousSibling(item);
        }
        return next;
    }

    /**
     * The order matters: the store comes before the column and grid, the grid before editing and
     * the loader, and the context menu after the grid because its actions listen to the grid's
     * keys.
     */
    private void init(GroupsContext context,  ObjectGroupsPanelRpc rpc)
    {
        this.context = context;
        this.rpc = rpc;
        treeStore = new TreeStore<TreeItem>(treeItemProperties.key());

        textColumnConfig = createColumnConfig();
        textColumnConfig.setWidth(245);
        grid = createGrid(treeStore, textColumnConfig);
        groupsTreeEditing = new AbiGridInlineEditing<TreeItem>(grid);
        groupsTreeEditing.addEditor(textColumnConfig, new TextField());
        groupsTreeEditing.addCompleteEditHandler(this::completeEditing);
        // Each edit start records the selected item, and items whose canEdit is false cancel the
        // edit.
        groupsTreeEditing.addBeforeStartEditHandler(event -> {
            currItem = getSelectedItem();
            if (!currItem.isCanEdit()) {
                event.setCancelled(true);
            }
        });
        grid.setIconProvider(createIconProvider());
        // A loader with no proxy whose loadData is overridden. Nodes not marked as leaves report
        // children, and a child load goes through loadObjectGroups with a null objRef, which also
        // writes null into the context. A null config does nothing and never calls back.
        treeLoader = new TreeLoader<TreeItem>(null)
        {
            @Override
            public boolean hasChildren(TreeItem parent)
            {
                return !parent.isLeaf();
            }

            @Override
            protected void loadData(TreeItem config, final Callback<List<TreeItem>, Throwable> callback)
            {
                if (config != null)
                {
                    loadObjectGroups(config.getId(), null, new AsyncCallback<TreeItem[]>()
                    {
                        @Override
                        public void onFailure(Throwable caught)
                        {
                            callback.onFailure(caught);
                        }

                        @Override
                        public void onSuccess(TreeItem[] result)
                        {
                            // A null items array from the server reaches the loader as an empty
                            // list.
                            callback.onSuccess(result != null ? Arrays.asList(result) : Collections.<TreeItem>emptyList());
                        }
                    });

                }
            }
        };
        grid.setTreeLoader(treeLoader);

        createContextMenu();
        addGrid(grid);

    }

    /**
     * With a node selected, asks the server for that node's menu: separators become separator
     * items, others become toggle items with their checked state, an optional external icon, the
     * alert handler and the source TreeMenuItem as data. onAny refreshes the action states on
     * success and on failure. With nothing selected the states are refreshed and null is returned
     * as the item list.
     */
    private LoadableAbiMenu.MenuLoader initMenuLoader()
    {
        return callback ->
        {
            final String selectedItemId = getSelectedItemId();
            if (selectedItemId != null)
            {
                rpc.getTreeViewMenu(selectedItemId, new ClientAsyncCallback<TreeMenuItem[]>()
                {
                    @Override
                    public void onFailure(Throwable caught)
                    {
                        super.onFailure(caught);
                        callback.onFailure(caught);
                    }

                    @Override
                    public void onSuccess(TreeMenuItem[] result)
                    {
                        List<Item> menuItems = new ArrayList<>();
                        if (result != null)
                        {
                            for (TreeMenuItem treeMenuItem : result)
                            {
                                Item menuItem;
                                if (treeMenuItem.isSeparator())
                                {
                                    menuItem = new SeparatorMenuItem();
                                }
                                else
                                {
                                    menuItem = new ToggleMenuItem(treeMenuItem.getName(), treeMenuItem.isChecked());
                                    if (treeMenuItem.getImage() != null)
                                    {
                                        ((ToggleMenuItem) menuItem).setIcon(ImageUtils.getExternalImageResource(treeMenuItem.getImage()));
                                    }
                                    menuItem.addSelectionHandler(menuSelectionHandler);
                                    menuItem.setData(MENU_ITEM_KEY, treeMenuItem);
                                }
                                menuItems.add(menuItem);
                            }
                        }
                        callback.onSuccess(menuItems);
                        super.onSuccess(result);
                    }

                    @Override
                    protected void onAny(TreeMenuItem[] result, Throwable caught)
                    {
                        checkMenuItems();
                    }
                });

            }
            else
            {
                checkMenuItems();
                callback.onSuccess(null);
            }

        };
    }


    private void loadObjectGroups(final String groupId, final String objRef, AsyncCallback<TreeItem[]> callback) {
        loadObjectGroupsInternal(groupId, objRef, callback);
    }

    private void loadObjectGroupsInternal(final String groupId, final String objRef, AsyncCallback<TreeItem[]> callback)
    {
        // Writes objRef into the context before the request is sent; loads started by the tree
        // loader pass null.
        context.setObjRef(objRef);
        Mask.mask(this, I18n.MESSAGES.loading());
        rpc.loadObjectGroups(groupId, new ClientAsyncCallback<ObjectGroups>(this) {
            @Override
            protected void failure(Throwable caught) {
                super.failure(caught);
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            protected void success(ObjectGroups result) {
                onObjectGroupsLoaded(groupId, result);
                if (callback != null) {
                    // The caller receives the raw items array, which may be null.
                    callback.onSuccess(result.getItems());
                }
            }
        });
    }

    /**
     * Fills the store from the last load, picks a selection if none exists, attaches or detaches
     * the tree loader after a root load, and applies checks that were requested before the first
     * load.
     */
    private void setData() {
        replaceChildrenRecursively(parent, children);
        // Only when nothing is selected and the store has items: on a deferred turn it selects the
        // current id if present, otherwise the first top-level node, and expands the chosen node
        // when its depth is above 1.
        if (grid.getSelectionModel().getSelectedItem() == null) {
            if (treeStore.getAllItemsCount() > 0) {
                Scheduler.get().scheduleDeferred(() -> {
                    TreeItem sel = null;
                    if (current != null) {
                        sel = treeStore.findModelWithKey(current);
                    }
                    if (sel == null) {
                        sel = treeStore.getFirstChild(null);
                    }
                    if (treeStore.getDepth(sel) > 1) {
                        grid.setExpanded(sel, true);
                    }
                    grid.getSelectionModel().select(sel, false);
                });
            }
        }

        // When the root load brought every non-leaf node together with its children, the tree
        // loader is dropped so expanding a node no longer calls the server. A later root load that
        // needs lazy loading puts it back.
        if (parent == null && calculateAllChildrenLoaded())
        {
            grid.setTreeLoader(null);
        }
        else if (parent == null)
        {
            grid.setTreeLoader(treeLoader);
        }

        // Deferred so the rows exist before their checkboxes are set; the pending ids are cleared
        // after use.
        if (checkable && checkedAfterLoad != null) {
            Scheduler.get().scheduleDeferred(() -> {
                setCheckedSelection(checkedAfterLoad);
                checkedAfterLoad = null;
            });
        }
    }


    //========= набор методов для работы с узлами с чекбоксами

    public void setCheckedSelection(Collection<String> ids) {
        // Before the first load the ids are only stored for setData. After it they are applied
        // only when the grid is checkable, skipping ids not in the store and duplicates. Example:
        // "a", "a", "x" with no "x" loaded checks just item a.
        if (initialized) {
            if (checkable) {
                List<TreeItem> selection = new ArrayList<>();
                for (String id : ids) {
                    TreeItem ti = grid.getTreeStore().findModelWithKey(id);
                    if (ti != null && !selection.contains(ti)) {
                        selection.add(ti);
                    }
                }
                grid.setCheckedSelection(selection, true);
            }
        } else {
            checkedAfterLoad = ids;
        }
    }

    /**
     * Acts only on a real change and then refreshes the view so the checkbox column is redrawn.
     */
    public void setCheckable(boolean checkable)
    {
        if (this.checkable != checkable) {
            this.checkable = checkable;
            grid.setCheckable(checkable);
            grid.getView().refresh(true);
        }

    }



    /**
     * Path annotations bind key() to the id property and text() to the text property of TreeItem.
     */
    public interface TreeItemProperties extends PropertyAccess<TreeItem>
    {
        @Editor.Path("id")
        ModelKeyProvider<TreeItem> key();

        @Editor.Path("text")
        ValueProvider<TreeItem, String> text();
    }

    public interface I18n extends Messages
    {
        /**
         * Generated message bundle; loading() gives the mask text shown while groups load.
         */
        I18n MESSAGES = GWT.create(I18n.class);

        @Messages.DefaultMessage("Загрузка данных...")
        String loading();
    }
}
