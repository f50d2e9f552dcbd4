/*
 * Builds a tree grid over a TreeStore that renders through BufferedAbiGridView, which keeps a full
 * row list (getConstDs) and a current row list (getDs). Scroll events restart a 200 ms delayed
 * task and mouse-wheel events a 20 ms one, and a wheel event cancels any pending scroll task; both
 * tasks end in the view's onScrollImpl. The list store created here falls back to the view's full
 * row list for indices it cannot serve itself. The add, data-change, remove and render hooks call
 * calcDs and reconfigure so that the view follows the store. Selection uses
 * BufferedAbiCellSelectionModel.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.event.StoreAddEvent;
import com.sencha.gxt.data.shared.event.StoreClearEvent;
import com.sencha.gxt.data.shared.event.TreeStoreRemoveEvent;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.List;

public class BufferedAbiGrid<M> extends AbiGrid<M> {

    /**
     * Delay in milliseconds after a scroll event before the view handles it; each new scroll event
     * restarts the delay.
     */
    private final int scrollDelay = 200;
    private final int mouseDelay = 20;

    /**
     * Set by a wheel event and cleared when delayedMouse runs; while it is set, scroll events do
     * not schedule delayedScroll.
     */
    private boolean mouse;
    private boolean showScrollHint = false;

    private final DelayedTask delayedScroll = new DelayedTask() {
        @Override
        public void onExecute() {
            onScrollImpl();
        }
    };
    private final DelayedTask delayedMouse = new DelayedTask() {
        @Override
        public void onExecute() {
            onScrollImpl();
            mouse = false;
        }
    };

    private BufferedAbiGridView<M> view;

    private ModelLoader<M> modelLoader;

    public BufferedAbiGrid(TreeStore<M> store, ColumnModel<M> cm) {
        this(store, cm, null);
    }
    public BufferedAbiGrid(TreeStore<M> store, ColumnModel<M> cm, ColumnConfig<M, ?> treeColumn) {
        super(store, cm, treeColumn);
        setView(view = new BufferedAbiGridView<M>(this.getAppearance()));
        view.setStripeRows(true);
        view.setColumnLines(true);
        addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {
                // Rebuilds the scroll offset from the view index and row height (index 40 at 22 px
                // gives 880 px) and applies it to the scroller.
                view.setScrollPosition(view.getViewIndex() * view.getRowHeight());
                view.getScroller().setScrollTop(view.getScrollPosition());
            }
        });
        addDomHandler(new ScrollHandler() {
            @Override
            public void onScroll(ScrollEvent event) {

                if (view.isIgnoreScroll()) {
                    return;
                }
                // Scroll events caused by the wheel are left to delayedMouse, so onScrollImpl runs
                // once instead of twice.
                if (!mouse) {
                    delayedScroll.delay(scrollDelay);
                    if (isShowScrollHint()) view.showScrollHint();
                }
            }
        }, ScrollEvent.getType());

        addDomHandler(new MouseWheelHandler() {
            @Override
            public void onMouseWheel(MouseWheelEvent event) {

                if (view.isIgnoreScroll()) {
                    return;
                }

                // Restarts the short wheel task and cancels any pending scroll task, so only the
                // wheel path calls onScrollImpl.
                mouse = true;
                delayedMouse.delay(mouseDelay);
                delayedScroll.cancel();
            }
        }, MouseWheelEvent.getType());
        setSelectionModel(new BufferedAbiCellSelectionModel<>());
    }

    private void onScrollImpl() {
        view.onScrollImpl();
    }

    @Override
    protected ListStore<M> createListStore() {
        return new ListStore<M>(treeStore.getKeyProvider()) {

            @Override
            public M get(int index) {
                // An index within this store's items returns that item. Otherwise, or when that
                // item is null, the view's full row list is tried at the same index, and null is
                // returned when both lookups fail instead of throwing. For example, with 3 stored
                // items, index 5 reads getConstDs().get(5) if that list has more than 5 rows.
                M m = (index < store.getAll().size() && index >= 0) ? store.getAll().get(index) : null;
                if (m == null) {
                    return (index < view.getConstDs().size() && index >= 0) ? view.getConstDs().get(index) : null;
                }
                return m;
            }

            @Override
            public Store.Record getRecord(M model) {
                return treeStore.getRecord(model);
            }

            @Override
            public boolean hasRecord(M model) {
                return treeStore.hasRecord(model);
            }

            @Override
            public void update(M item) {
                // Items are compared by key; an item whose key is not in this list is ignored
                // rather than added.
                List<M> allItems = getAll();
                String itemKey = getKeyProvider().getKey(item);
                boolean found = false;
                for (int i = 0; i < allItems.size(); i++) {
                    if (getKeyProvider().getKey(allItems.get(i)).equals(itemKey)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    super.update(item);
                }
            }

        };
    }

    @Override
    protected int findLastOpenChildIndex(M model) {
        // Each model's own list index is returned, so its children are not counted.
        return store.indexOf(model);
    }
    @Override
    protected void onAfterRenderView() {
        // The view is initialised, its rows are computed and it is reconfigured before it is
        // marked ready.
        super.onAfterRenderView();
        view.init();
        view.calcDs();
        view.reconfigure();
        view.setViewReady(true);
    }
    @Override
    protected void onClear(StoreClearEvent<M> event) {
        // The view is reset before the superclass clears the grid.
        view.init();
        super.onClear(event);
    }

    @Override
    protected void onClick(Event event) {
        EventTarget eventTarget = event.getEventTarget();
        if (Element.is(eventTarget)) {
            // A click on a row with no model or no tree node is not passed to the superclass.
            M m = store.get(getView().findRowIndex(Element.as(eventTarget)));
            if (m != null) {
                Tree.TreeNode<M> node = findNode(m);
                if (node != null) {
                    Element jointEl = treeGridView.getJointElement(node);
                    // A click on a node's joint element toggles the node instead of going to the
                    // normal click handling.
                    if (jointEl != null && jointEl.isOrHasChild(Element.as(eventTarget))) {
                        toggle(m);
                        // select cell after expand node
                        CellSelectionModel<M> sm = (CellSelectionModel<M>) getSelectionModel();
                        if (sm.getSelectCell() != null) {
                            if (view.getDs().getAll().contains(sm.getSelectedItem())) {
                                // The row index comes from the view's current row list, and the
                                // column from the cell selection.
                                int selectedRowIndex = view.getDs().getAll().indexOf(sm.getSelectedItem());
                                view.getCell(selectedRowIndex, sm.getSelectCell().getCell()).addClassName(view.states.cellSelected());
                            }
                        }
                    } else {
                        super.onClick(event);
                    }
                }
            }
        } else {
            super.onClick(event);
        }
    }

    @Override
    protected void renderChildren(final M parent, final boolean auto) {
        // Every child is registered, but at the root only the first child enters the list store.
        List<M> children = parent == null ? treeStore.getRootItems() : treeStore.getChildren(parent);

        for (M child : children) {
            register(child);
        }

        if (parent == null && children.size() > 0) {
            // Add first child only
            store.addAll(children.subList(0, 1));
        }

        for (final M child : children) {
            // Auto-expand is deferred for each child; otherwise, with a loader and auto-load,
            // children are loaded through the loader when the store is unfiltered and auto is set,
            // and rendered recursively when not.
            if (isAutoExpand()) {
                final M c = child;
                Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                    @Override
                    public void execute() {
                        setExpanded(c, true);
                    }
                });
            } else {
                if (loader != null && isAutoLoad()) {
                    if (!store.isFiltered() && auto) {
                        loader.loadChildren(child);
                    } else {
                        renderChildren(child, auto);
                    }
                }
            }
        }
    }
    @Override
    public Tree.TreeNode<M> findNode(M m) {
        // Nodes are looked up by the generated model id; a null model returns null.
        if (m == null) {
            return null;
        }
        return nodes.get(generateModelId(m));
    }

    public ModelLoader<M> getModelLoader() {
        return modelLoader;
    }

    public void setModelLoader(ModelLoader<M> modelLoader) {
        this.modelLoader = modelLoader;
    }

    public boolean isShowScrollHint() {
        return showScrollHint;
    }

    public void setShowScrollHint(boolean showScrollHint) {
        this.showScrollHint = showScrollHint;
    }

    @Override
    public void onAdd(StoreAddEvent<M> event) {
        // The superclass handles the add first, then the view recomputes its rows and
        // reconfigures.
        super.onAdd(event);
        view.calcDs();
        view.reconfigure();
    }
    @Override
    public void onDataChange(M parent) {
        // The superclass handles the change first, then the view recomputes its rows and
        // reconfigures.
        super.onDataChange(parent);
        view.calcDs();
        view.reconfigure();
    }
    @Override
    public void onRemove(TreeStoreRemoveEvent<M> event) {
        super.onRemove(event);
        // The removed item and its descendants are taken out of the view's full row list to keep it matching the store.
        view.getConstDs().remove(event.getItem());
        for (M child : event.getChildren()) {
            view.getConstDs().remove(child);
        }
        view.reconfigure();
    }
}
