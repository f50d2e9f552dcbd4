/*
 * Tree grid whose rows carry a three-state check box (checked, partial, unchecked) stored on each
 * node. Checks enter through setChecked, from a click on a row's check box or from callers.
 * setChecked stores the state, has the view redraw the box and fires the change events. While the
 * shared cascade flag is on, it then passes the change to onCheckCascade, which spreads it to
 * parents or children according to the check style. Which rows may hold a check is limited by
 * checkable and checkNodes, and the view must be a CheckableTreeGridView, which the constructor
 * installs.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.event.BeforeCheckChangeEvent;
import com.sencha.gxt.widget.core.client.event.CheckChangeEvent;
import com.sencha.gxt.widget.core.client.event.CheckChangedEvent;
import com.sencha.gxt.widget.core.client.event.XEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.GridView;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.tree.AbiTreeAppearance;

public class CheckableTreeGrid<M> extends AbiGrid<M>
{
    /**
     * Turned off by onTriCheckCascade while it sets descendants and ancestors itself, so those
     * nested setChecked calls do not cascade again.
     */
    private boolean cascade = true;
    /**
     * Off by default: until setCheckable(true), setChecked ignores every call and clicks on check
     * boxes go to the superclass.
     */
    private boolean checkable;
    private Tree.CheckNodes checkNodes = Tree.CheckNodes.BOTH;
    private Tree.CheckCascade checkStyle = Tree.CheckCascade.TRI;

    /**
     * Node that exposes its check state; register creates this type, so the casts in findNode and
     * getCheckedSelection hold for the nodes it made.
     */
    public static class CheckableTreeGridNode<M> extends TreeGrid.TreeGridNode<M> {


        protected CheckableTreeGridNode(String modelId, M m, String domId) {
            super(modelId, m, domId);
        } 

        public Tree.CheckState getChecked() {
            return checked;
        }

        public void setChecked(Tree.CheckState checked) {
            this.checked = checked;
        }   
    }


    public CheckableTreeGrid(TreeStore<M> store, ColumnModel<M> cm, ColumnConfig<M, ?> treeColumn,
            GridView.GridAppearance appearance, Tree.TreeAppearance treeAppearance) {
        super(store, cm, treeColumn, appearance , treeAppearance );
        // Replaces the view the superclass built, since getCheckBoxTreeGridView casts the view to
        // this type.
        setView(new CheckableTreeGridView<M>(appearance));

    }

    public CheckableTreeGrid(TreeStore<M> store, ColumnModel<M> cm,
                             ColumnConfig<M, ?> treeColumn) {
        this(store, cm, treeColumn, GWT.<GridView.GridAppearance>create(AbiGrid.AbiGridAppearance.class),
                GWT.<Tree.TreeAppearance>create(AbiTreeAppearance.class));
    }

    /**
     * Registers a model once per generated id; a second call with the same id keeps the existing
     * node and its check state and only returns the id.
     */
    protected  String register(M m) {
        String id = generateModelId(m);
        if (!nodes.containsKey(id)) { 
            String domId = XDOM.getUniqueId();
            TreeGrid.TreeGridNode<M> node = new CheckableTreeGridNode<M>(id, m, domId);
            nodes.put(id, node);
            nodesByDomId.put(domId, node); 
        }
        return id;
    }

    /**
     * Descendants from getAllChildren take the new state directly, then each ancestor up to the
     * root is recomputed from all its descendants. Example: checking one of two leaves under P
     * makes P PARTIAL, and checking the second makes P CHECKED, and the same test repeats further
     * up. A PARTIAL state passed in does nothing here.
     */
    protected void onTriCheckCascade(M model, Tree.CheckState checked) {
        if (checked == Tree.CheckState.CHECKED) {

            List<M> children = treeStore.getAllChildren(model);
            cascade = false;
            for (M child : children) {
                Tree.TreeNode<M> n = findNode(child);
                if (n != null) {
                    setChecked(child, checked);
                }
            }

            M parent = treeStore.getParent(model);
            while (parent != null) {
                // Descendants that have no node do not count against the parent.
                boolean allChildrenChecked = true;
                for (M child : treeStore.getAllChildren(parent)) {
                    Tree.TreeNode<M> n = findNode(child);
                    if (n != null && !isChecked(child)) {
                        allChildrenChecked = false;
                    }
                }
                if (!allChildrenChecked) {
                    setChecked(parent, Tree.CheckState.PARTIAL);
                } else {
                    setChecked(parent, Tree.CheckState.CHECKED);
                }
                parent = treeStore.getParent(parent);
            }
            cascade = true;
        } else if (checked == Tree.CheckState.UNCHECKED) {
            List<M> children = treeStore.getAllChildren(model);
            cascade = false;
            for (M child : children) {
                setChecked(child, checked);
            }

            M parent = treeStore.getParent(model);
            while (parent != null) {
                boolean anyChildChecked = false;
                for (M child : treeStore.getAllChildren(parent)) {
                    if (isChecked(child)) {
                        anyChildChecked = true;
                    }
                }
                if (anyChildChecked) {
                    setChecked(parent, Tree.CheckState.PARTIAL);
                } else {
                    setChecked(parent, Tree.CheckState.UNCHECKED);
                }
                parent = treeStore.getParent(parent);
            }
            cascade = true;
        }
    }

    /**
     * checkable is the base answer; checkNodes LEAF keeps it only for leaves, PARENT only for
     * non-leaves, and BOTH leaves it unchanged.
     */
    protected boolean isCheckable(Tree.TreeNode<M> node) {
        boolean leaf = isLeaf(node.getModel());
        boolean check = checkable;
        switch (checkNodes) {
            case LEAF:
                if (!leaf) {
                    check = false;
                }
                break;
            case PARENT:
                if (leaf) {
                    check = false;
                }
                break;
        }
        return check;
    }

    /**
     * NONE matches no case, so nothing cascades. In PARENTS and CHILDREN the cascade flag stays
     * on, so every setChecked here cascades again. CHILDREN reaches all descendants one level per
     * call. PARENTS repeats its upward walk from each ancestor, cut short where setChecked returns
     * early on nodes already CHECKED.
     */
    protected void onCheckCascade(M model, Tree.CheckState checked) {
        switch (getCheckStyle()) {
            case PARENTS:
                if (checked == Tree.CheckState.CHECKED) {
                    M p = treeStore.getParent(model);
                    while (p != null) {
                        setChecked(p, Tree.CheckState.CHECKED);
                        p = treeStore.getParent(p);
                    }
                } else {
                    List<M> children = treeStore.getChildren(model);
                    for (M child : children) {
                        setChecked(child, Tree.CheckState.UNCHECKED);
                    }
                }
                break;
            case CHILDREN:
                List<M> children = treeStore.getChildren(model);
                for (M child : children) {
                    setChecked(child, checked);
                }

                break;
            case TRI:
                onTriCheckCascade(model, checked);
                break;
        }
    }
    
    @Override
    protected void onClick(Event event) {
        // A click on a check box only changes the check; any other click goes to the superclass
        // once, so its row click (a Ctrl+click that adds a node to the selection) is handled once.
        XEvent e = event.cast();
        // Finds the row node from the clicked DOM element; null when the click is outside any row.
        CheckableTreeGridNode<M> node =  findNode(event.getEventTarget().<Element>cast());
        if (node != null) {
            Element checkEl = getCheckBoxTreeGridView().getCheckElement(node);
            // The check element comes from the view and is null while the row's box is not
            // rendered, in which case the click is treated as a row click.
            if (checkable && checkEl != null && isEnabled() && e.within(checkEl)) {
                onCheckClick(event, node);
            } else {
                super.onClick(event);
            }
        } else {
            super.onClick(event);
        }
    }


    /**
     * Toggle rule: CHECKED or PARTIAL becomes UNCHECKED, anything else becomes CHECKED, so
     * clicking a partial parent in TRI mode unchecks it and all its descendants. The DOM event is
     * stopped so the click goes no further.
     */
    protected  void onCheckClick(Event event, CheckableTreeGridNode<M> node) {
        event.stopPropagation();
        event.preventDefault();

        setChecked(node.getModel(),
          node.getChecked() == Tree.CheckState.CHECKED || node.getChecked() == Tree.CheckState.PARTIAL
            ? Tree.CheckState.UNCHECKED : Tree.CheckState.CHECKED);

    }

    public HandlerRegistration addCheckChangedHandler(CheckChangedEvent.CheckChangedHandler<M> handler) {
        return addHandler(handler, CheckChangedEvent.getType());
    }

    public HandlerRegistration addCheckChangeHandler(CheckChangeEvent.CheckChangeHandler<M> handler) {
        return addHandler(handler, CheckChangeEvent.getType());
    }


    @Override
    public CheckableTreeGridNode<M> findNode(M m) {
        return (CheckableTreeGridNode<M>) super.findNode(m);
    }

    @Override
    public CheckableTreeGridNode<M> findNode(Element target) {
        return (CheckableTreeGridNode<M>) super.findNode(target);
    }

    /**
     * false for models without a node, for rows isCheckable rejects, and for PARTIAL.
     */
    public boolean isChecked(M model) {
        CheckableTreeGridNode<M> node = findNode(model);

        if (node != null && isCheckable(node)) {
            return node.getChecked() == Tree.CheckState.CHECKED;
        }

        return false;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isCheckable() {
        return checkable;
    }

    /**
     * Order matters: the before-event can veto; then the state is stored, the parent expanded, the
     * box redrawn and both events fired, and only after that does the cascade run. Listeners
     * therefore see each node's change before the changes it causes. Returning early on an
     * unchanged state is what ends the recursive cascades.
     */
    public void setChecked(M item, Tree.CheckState checked) {
        if (!checkable) return;
        CheckableTreeGridNode<M> node = findNode(item);
        if (node != null) {
            if (node.getChecked() == checked) {
                //  previously set, nothing else to do
                return;
            }

            boolean leaf = isLeaf(item);
            // Rows excluded by checkNodes keep their state silently, with no events.
            if ((!leaf && checkNodes == Tree.CheckNodes.LEAF) || (leaf && checkNodes == Tree.CheckNodes.PARENT)) {
                return;
            }

            // A handler that cancels BeforeCheckChangeEvent stops both the change and the cascade;
            // the event carries the old state.
            if (!fireCancellableEvent(new BeforeCheckChangeEvent(node.getModel(), node.getChecked())))
                return;
            node.setChecked(checked);
            M parent = treeStore.getParent(node.getModel());
            // Expands a collapsed parent whenever a child's state changes, including during
            // cascades.
            if (parent != null && !findNode(parent).isExpand()) {
                setExpanded(parent, true);
            }
            getCheckBoxTreeGridView().onCheckChange(node, checkable, checked);


            fireEvent(new CheckChangeEvent(item, node.getChecked()));
            
            // CheckChangedEvent carries the full checked list, rebuilt by scanning every node on
            // each single change.
            fireEvent(new CheckChangedEvent(getCheckedSelection()));

            if (cascade) {
                onCheckCascade(item, checked);
            }
        }
    }

    @Override
    public void setView(GridView<M> view) {
        super.setView(view);
    }

    public CheckableTreeGridView<M> getCheckBoxTreeGridView() {
        return (CheckableTreeGridView<M>)view;
    }

    /**
     * Collects models in CHECKED state only, in the iteration order of the nodes map; PARTIAL rows
     * are left out and isCheckable is not consulted.
     */
    public List<M> getCheckedSelection() {
        List<M> checked = new ArrayList<M>();
        for (Tree.TreeNode<M> n : nodes.values()) {
            if (((CheckableTreeGridNode<M>)n).getChecked() == Tree.CheckState.CHECKED) {
                checked.add(n.getModel());
            }
        }
        return checked;
    }

    /**
     * Sets every model in the store to CHECKED when the selection contains it and UNCHECKED
     * otherwise; a null selection unchecks all. With disableCascade the style is NONE for the
     * loop, so only the listed states apply, and the previous style is restored afterwards. Does
     * nothing while checkable is false.
     */
    public void setCheckedSelection(List<M> selection, boolean disableCascade) {
        Tree.CheckCascade rememberCS = getCheckStyle();
        if (disableCascade) {
            setCheckStyle(Tree.CheckCascade.NONE); // to disable cascade
        }
        for (M m : treeStore.getAll()) {
            setChecked(m, selection != null && selection.contains(m) ? Tree.CheckState.CHECKED : Tree.CheckState.UNCHECKED);
        }
        if (disableCascade) {
            setCheckStyle(rememberCS);
        }
    }

    public void setCheckNodes(Tree.CheckNodes checkNodes) {
        this.checkNodes = checkNodes;
        // Rows already rendered are refreshed so their check boxes follow the new rule.
        if (isOrWasAttached()) {

            for (M m : treeStore.getAll()) {
                refresh(m);
            }
        }
    }

    public void setCheckStyle(Tree.CheckCascade checkStyle) {
        this.checkStyle = checkStyle;
    }

    public Tree.CheckCascade getCheckStyle() {
        return checkStyle;
    }

}
