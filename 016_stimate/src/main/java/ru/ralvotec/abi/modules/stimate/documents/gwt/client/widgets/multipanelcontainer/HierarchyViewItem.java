/*
 * Holds one node of a tree of view items: a parent fixed at construction, a settable child list,
 * expanded and active flags, a panel, a selected child, a normal-view widget and a split bar.
 * Subclasses supply the id, and a static search walks the tree from a root to the first item a
 * predicate accepts.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.widget.core.client.SplitBar;

import java.util.Collections;
import java.util.List;

import ru.ralvotec.common.shared.util.Lists;

/**
 * The self-referencing type parameter lets parent, children, selected child and search results all
 * be the concrete subclass type without casts.
 */
public abstract class HierarchyViewItem<T extends HierarchyViewItem<T>> {

    /**
     * Children stay null until set, and hasChildren treats null and an empty list alike.
     */
    private List<T> children;
    /**
     * A null parent marks the item as a root.
     */
    private final T parent;
    private boolean expanded;
    private boolean active;
    private ViewPanel<T> panel;
    private T selectedChild;
    private IsWidget viewNormal;
    private SplitBar splitBar;

    public HierarchyViewItem(T parent) {
        this.parent = parent;
    }

    public List<T> getChildren() {
        return children;
    }

    public void setChildren(List<T> children) {
        this.children = children;
    }

    public abstract String getId();

    public T getParent() {
        return parent;
    }

    public boolean hasChildren() {
        return !Lists.isNullOrEmpty(getChildren());
    }

    public boolean isRoot() {
        return getParent() == null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ViewPanel<T> getPanel() {
        return panel;
    }

    public void setPanel(ViewPanel<T> panel) {
        this.panel = panel;
    }

    public T getSelectedChild() {
        return selectedChild;
    }

    public void setSelectedChild(T selectedChild) {
        this.selectedChild = selectedChild;
    }

    public IsWidget getViewNormal() {
        return viewNormal;
    }

    public void setViewNormal(IsWidget viewNormal) {
        this.viewNormal = viewNormal;
    }

    public SplitBar getSplitBar() {
        return splitBar;
    }

    public void setSplitBar(SplitBar splitBar) {
        this.splitBar = splitBar;
    }

    /**
     * Wrapping the root in a one-element list makes the search test the root itself before any
     * descendant; null means no item matched.
     */
    public static <T extends HierarchyViewItem<T>> T findHierarchyViewPart(T root, Predicate<T> filter) {
        return find(Collections.singletonList(root), filter);
    }

    // checks all items of the current level first, then descends into each item's children
    private static <T extends HierarchyViewItem<T>> T find(List<T> items, Predicate<T> filter) {
        if (!Lists.isNullOrEmpty(items)) {
            // The whole level is tested before any descent, so with children B and C, where C
            // matches and B's child D matches, C is returned.
            T found = FluentIterable.from(items).filter(filter).first().orNull();
            if (found != null)
                return found;
            else {
                for (T ti : items) {
                    if (ti.hasChildren()) {
                        // A match found under an earlier sibling returns at once, so later
                        // siblings' subtrees are not searched.
                        T sr = find(ti.getChildren(), filter);
                        if (sr != null)
                            return sr;
                    }
                }
            }
        }
        return null;
    }

}
