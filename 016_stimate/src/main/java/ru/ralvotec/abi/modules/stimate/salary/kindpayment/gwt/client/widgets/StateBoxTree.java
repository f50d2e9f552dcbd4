/*
 * A GXT tree whose nodes carry a clickable state box and a server-built context menu, with every
 * data operation delegated to a StateBoxTreeRpc. The first loadData call loads root nodes through
 * loadNodes. After the first attach, a TreeLoader sends child expansion through the same
 * loadNodes, using the parent's key. A state-box click or a menu choice sends a change to the RPC
 * and then calls reviewNodes, which sends the comma-joined ids of the affected subtree and merges
 * the returned color, check state and image into the matching store models. The loaded flag is
 * shared: after any successful load, loadData only re-reviews nodes already in the store.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Callback;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.IconProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.event.XEvent;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleMenuItem;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GroupTreeHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;

public class StateBoxTree extends Tree<StateBoxTreeItem, String> implements
        DetailView {

    private static final Joiner JOINER = Joiner.on(",");
    private static final String MENU_ITEM_KEY = "menu_item_key";

    /**
     * Default set of states a state-box click may cycle through; either setAllowedStates overload
     * replaces it.
     */
    private List<StateBoxState> allowedStates = StateBoxState.getStateFromBitfield(0xD01);
    /**
     * Set once in the constructor; every load, review, menu and state-change request goes through
     * it.
     */
    private StateBoxTreeRpc<StateBoxTreeItem> stateBoxTreeRpc;
    /**
     * Becomes true after the first successful loadNodes response for any parent, roots or children
     * alike.
     */
    private boolean loaded = false;

    /**
     * One handler shared by every non-separator menu item built in createMenu; the TreeMenuItem is
     * read back from the item's MENU_ITEM_KEY data.
     */
    private SelectionHandler<Item> menuSelectionHandler = new SelectionHandler<Item>() {

        @Override
        public void onSelection(SelectionEvent<Item> event) {
            Mask.mask(StateBoxTree.this, "Обновление...");
            // Sends the chosen menu entry together with the key of the selected node, which is
            // null when nothing is selected.
            stateBoxTreeRpc.handleMenuItem((TreeMenuItem) event.getSelectedItem().getData(MENU_ITEM_KEY),
                    getSelectedItemId(), new ClientAsyncCallback<Void>() {

                        @Override
                        protected void success(Void result) {
                            // Re-reviews only the selected node's subtree; with no selection,
                            // reviewNodes receives null and every root subtree is reviewed.
                            reviewNodes(getSelectionModel().getSelectedItem());
                        }
                    });

        }
    };

    public StateBoxTree(TreeStore<StateBoxTreeItem> store,
                        ValueProvider<? super StateBoxTreeItem, String> valueProvider, StateBoxTreeRpc<StateBoxTreeItem> stateBoxTreeRpc) {
        // The appearance passed here is what getAppearance later casts back to
        // StateBoxTreeAppearence.
        super(store, valueProvider, new StateBoxTreeAppearence());
        this.stateBoxTreeRpc = stateBoxTreeRpc;
        // Must be a StateBoxTreeView, because the setView override rejects anything else and
        // getView and refresh cast to it.
        setView(new StateBoxTreeView());
        setContextMenu(createMenu());
        getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        // Auto-loading is off, so nodes arrive only through loadData, loadRootNodes or the loader
        // installed after attach.
        setAutoLoad(false);
        setIconProvider(new IconProvider<StateBoxTreeItem>() {

            @Override
            public ImageResource getIcon(StateBoxTreeItem modelData) {
                String iconUri = modelData.getImage();
                // A null or empty image URI yields no icon for the node.
                if (!Strings.isNullOrEmpty(iconUri)) {
                    return ImageUtils.getExternalImageResource(iconUri);
                }

                return null;
            }
        });
    }

    @Override
    public void clearData() {
        this.store.clear();
    }

    @Override
    public StateBoxTreeAppearence getAppearance() {
        return (StateBoxTreeAppearence) super.getAppearance();
    }

    public StateBoxTreeRpc<StateBoxTreeItem> getStateBoxTreeRpc() {
        return stateBoxTreeRpc;
    }

    @Override
    public StateBoxTreeView getView() {
        return (StateBoxTreeView) super.getView();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isLeaf(StateBoxTreeItem model) {
        // Leaf status comes from the model's own flag, not from whether the store holds children
        // for it.
        return model.isLeaf();
    }

    @Override
    public void loadData(Record masterRecord) {
        // The master record is not used; the first call loads the roots and later calls refresh
        // the state of nodes already in the store.
        if (loaded) {
            reviewTree();
        } else {
            loadRootNodes();
        }
    }

    public void loadRootNodes() {
        // A null parent id asks the RPC for root nodes; a null callback is passed because no
        // TreeLoader is waiting for the result.
        loadNodes(null, null);
    }

    @Override
    public void refresh(StateBoxTreeItem model) {
        super.refresh(model);

        // Redraws the state box only when the node is rendered, so its icon follows the model's
        // current real check state.
        if (isOrWasAttached()) {
            TreeNode<StateBoxTreeItem> node = findNode(model);
            if (node != null && view.getElement(node) != null) {
                ((StateBoxTreeView) view).onStateChange(node);
            }
        }
    }

    public void setAllowedStates(int statesBitField) {
        this.allowedStates = StateBoxState.getStateFromBitfield(statesBitField);
    }

    public void setAllowedStates(List<StateBoxState> allowedStates) {
        // A null list is ignored and the previous allowed states stay in force.
        if (allowedStates != null) {
            this.allowedStates = allowedStates;
        }
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void setView(TreeView<StateBoxTreeItem> view) {
        if (view instanceof StateBoxTreeView) {
            super.setView(view);
        } else {
            throw new UnsupportedOperationException(
                    "StateBoxTree work only with StateBoxTreeView");
        }
    }

    @Override
    protected void onAfterFirstAttach() {
        super.onAfterFirstAttach();
        // The loader is created after the first attach; hasChildren mirrors isLeaf, so expansion
        // is offered for every non-leaf model.
        setLoader(new TreeLoader<StateBoxTreeItem>(null) {
            @Override
            public boolean hasChildren(StateBoxTreeItem parent) {
                return !parent.isLeaf();
            }

            @Override
            protected void loadData(StateBoxTreeItem config,
                                    Callback<java.util.List<StateBoxTreeItem>, Throwable> callback) {
                // A null config means the roots and maps to a null parent id; otherwise the
                // parent's key from the store's key provider is sent.
                loadNodes(config != null
                        ? getStore().getKeyProvider().getKey(config) : null, callback);

            }
        });
    }

    @Override
    protected void onClick(Event event) {
        XEvent e = event.cast();
        // The node is found from the DOM element that was clicked; a click outside every node
        // skips straight to the focus handling below.
        TreeNode<StateBoxTreeItem> node = findNode((Element) event.getEventTarget().cast());
        if (node != null) {
            com.google.gwt.dom.client.Element jointEl = view.getJointElement(node);
            if (jointEl != null) {
                if (e.within(jointEl)) {
                    toggle(node.getModel());
                }
            }

            com.google.gwt.dom.client.Element checkEl = view.getCheckElement(node);

            // Check clicks count only when the tree is checkable and enabled and the node has a
            // rendered check element.
            if (isCheckable() && checkEl != null && isEnabled()) {
                if (e.within(checkEl)) {
                    onCheckClick(event, node);
                }
            }
            // The state-box test runs separately from the joint and check tests, so it runs no
            // matter which of those matched.
            if (getAppearance().isStateBoxElement(event.getEventTarget().cast())) {
                onStateBoxClick(event, node);
            }
        }

        // Moves the hidden focus element to the click point before focusing, for both node and
        // non-node clicks.
        focusEl.setXY(event.getClientX(), event.getClientY());
        focus();
    }

    protected void onStateBoxClick(Event event,
                                   TreeNode<StateBoxTreeItem> node) {
        // Shift is read before the event is stopped; getNewValue uses it, the current state and
        // allowedStates to pick the next state.
        boolean shiftKey = event.getShiftKey();
        // Stops the click here so it does not propagate to parent handlers or trigger the
        // browser's default action.
        event.stopPropagation();
        event.preventDefault();
        final StateBoxTreeItem model = node.getModel();

        Mask.mask(this, "Загрузка меню...");
        // Sends the new state's ordinal plus the item's state offset, e.g. ordinal 2 with offset 3
        // sends 5.
        stateBoxTreeRpc.changeNodeState(
                store.getKeyProvider().getKey(model),
                StateBoxState.getNewValue(shiftKey,
                        StateBoxState.byOrder(model.getRealCheckState()), allowedStates).ordinal() + model.getStateOffset(),
                new ClientAsyncCallback<Void>(this) {
                    @Override
                    protected void success(Void result) {
                        // Only the clicked node and its loaded descendants are re-reviewed after
                        // the change.
                        reviewNodes(model);
                    }
                });
    }

    private LoadableAbiMenu createMenu() {
        LoadableAbiMenu menu = new LoadableAbiMenu();
        menu.setLoader(callback -> {
            Mask.mask(StateBoxTree.this, "Загрузка меню...");

            stateBoxTreeRpc.getMenuItems(getSelectedItemId(),
                    new ClientAsyncCallback<TreeMenuItem[]>(StateBoxTree.this) {

                        @Override
                        protected void failure(Throwable caught) {
                            // Runs the shared failure handling and also passes the error to the
                            // menu callback.
                            super.onFailure(caught);
                            callback.onFailure(caught);
                        }

                        @Override
                        protected void success(TreeMenuItem[] result) {

                            List<Item> menuItems = new ArrayList<Item>();

                            for (TreeMenuItem treeMenuItem : result) {
                                Item menuItem;
                                // Separators get no handler or data; other entries become toggle
                                // items with the server's checked flag, an optional icon, the
                                // shared handler and the source TreeMenuItem.
                                if (treeMenuItem.isSeparator()) {
                                    menuItem = new SeparatorMenuItem();
                                } else {
                                    menuItem = new ToggleMenuItem(
                                            treeMenuItem.getName(), treeMenuItem.isChecked());
                                    if (treeMenuItem.getImage() != null) {
                                        ((ToggleMenuItem) menuItem).setIcon(ImageUtils.getExternalImageResource(treeMenuItem.getImage()));
                                    }
                                    menuItem.addSelectionHandler(menuSelectionHandler);
                                    menuItem.setData(MENU_ITEM_KEY, treeMenuItem);
                                }
                                menuItems.add(menuItem);
                            }

                            // Items are handed to the menu in the order the server returned them.
                            callback.onSuccess(menuItems);
                        }
                    });

        });
        return menu;
    }

    /**
     * Формирование списка id({@link com.sencha.gxt.widget.core.client.tree.Tree.TreeNode#getKey()}) у нод.
     * Если {@code node} равен <code>null</code> то координируем все корневые ноды
     *
     * @param node корень нод для сбора id
     * @return Список id разделенных запятой.
     */
    private String getKeysForReview(StateBoxTreeItem node) {
        // With no node, each root subtree is joined separately and the pieces are joined again;
        // roots A (child B) and C give "A,B,C".
        if (node == null) {
            List<String> keys = new ArrayList<String>(0);
            for (StateBoxTreeItem n : store.getRootItems()) {
                keys.add(getKeysForReview(n));
            }
            return JOINER.join(keys);
        }
        return JOINER.join(getKeysFromNode(node, new ArrayList<String>()));
    }

    private List<String> getKeysFromNode(StateBoxTreeItem node,
                                         List<String> keys) {
        // Pre-order: a node's id comes before its children's ids. Ids here come from getId, not
        // from the store's key provider.
        keys.add(node.getId());

        // Only children already loaded into the store are visited; unexpanded branches add no ids.
        for (StateBoxTreeItem item : store.getChildren(node)) {
            getKeysFromNode(item, keys);
        }
        return keys;
    }

    private String getSelectedItemId() {
        StateBoxTreeItem si = getSelectionModel().getSelectedItem();
        if (si != null) {
            return store.getKeyProvider().getKey(si);
        }
        return null;
    }

    private void loadNodes(final String parentId, final Callback<List<StateBoxTreeItem>, Throwable> callback) {
        Mask.mask(this, ObjectGroupsPanel.I18n.MESSAGES.loading());
        stateBoxTreeRpc.loadTreeNodes(parentId,
                new ClientAsyncCallback<StateBoxTreeItem[]>(this) {

                    @Override
                    protected void success(StateBoxTreeItem[] result) {
                        // Set on any successful response, including child loads, so a later
                        // loadData reviews instead of reloading the roots.
                        loaded = true;
                        // The last argument tells the helper whether the response contained any
                        // nodes.
                        GroupTreeHelper.applyLoadedData(StateBoxTree.this,
                                parentId, result, getSelectedItemId(),
                                result != null && result.length > 0);
                        if (callback != null) {
                            // The loader callback always gets an empty list; the returned nodes
                            // reach the tree only through applyLoadedData above.
                            callback.onSuccess(Collections.<StateBoxTreeItem>emptyList());
                        }
                    }
                });
    }

    /**
     * Применить полученные данные из review и уведомить стор и дерево об изменении данных.
     *
     * @param nodesForMerge Ноды, к которым есть соответствующие им в {@link com.sencha.gxt.widget.core.client.tree.Tree#store}
     */
    private void mergeReviewDataAndRefresh(StateBoxTreeItem[] nodesForMerge) {
        ModelKeyProvider<? super StateBoxTreeItem> keyProvider = store.getKeyProvider();

        for (StateBoxTreeItem item : nodesForMerge) {
            // Returned items with no matching model in the store are skipped; only color, check
            // state and image are copied.
            StateBoxTreeItem model = store.findModelWithKey(keyProvider.getKey(item));
            if (model != null) {
                model.setColor(item.getColor());
                model.setCheckState(item.getCheckState());
                model.setImage(item.getImage());
                // Updating the store notifies its listeners that the model changed, so the tree
                // can redraw it.
                store.update(model);
            }

        }
    }

    private void reviewNodes(StateBoxTreeItem targetNode) {
        // Sends every collected id as one comma-joined string in a single request.
        stateBoxTreeRpc.reviewTreeNodes(getKeysForReview(targetNode), new ClientAsyncCallback<StateBoxTreeItem[]>(this) {
            @Override
            protected void success(StateBoxTreeItem[] result) {
                mergeReviewDataAndRefresh(result);
            }
        });
    }

    /**
     * Перерисовать дерево единовременной отправкой информации для обновления любой нода на сервер.
     */
    private void reviewTree() {
        // A null target means every root subtree already in the store is reviewed.
        reviewNodes(null);
    }
}
