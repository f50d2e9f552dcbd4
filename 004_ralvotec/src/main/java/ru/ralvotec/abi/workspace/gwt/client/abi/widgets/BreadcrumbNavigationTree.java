/*
 * A navigation tree variant for the breadcrumb dropdown. It uses the breadcrumb appearance, gives
 * the inherited filter bar a 21-pixel height and a breadcrumb style, and builds its tree over a
 * new NavigationTreeStore that displays item titles.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.widget.core.client.tree.Tree;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public class BreadcrumbNavigationTree extends NavigationTree {

    public BreadcrumbNavigationTree() {
        super(new BreadcrumbNavigationTreeAppearance());
        filterBar.setHeight(21);
        filterBar.addStyleName(AbiCommonResources.CSS.breadcrumbSearchBar());
    }

    @Override
    public Tree<NavigationItem, String> createTree() {
        // Assigns the inherited treeStore field, so every call replaces the store the tree is
        // built on.
        treeStore = new NavigationTreeStore();
        // The trailing braces create an anonymous Tree subclass; a second appearance instance is
        // made here, separate from the one passed to super.
        Tree<NavigationItem, String> tree = new Tree<NavigationItem, String>(treeStore, new ValueProvider<NavigationItem, String>() {
            public String getPath() {
                return "title";
            }

            @Override
            public String getValue(NavigationItem object) {
                return object.getTitle();
            }

            // An empty setValue makes the value provider read-only, so titles cannot be changed
            // through the tree.
            @Override
            public void setValue(NavigationItem object, String value) {
            }

        }, new BreadcrumbNavigationTreeAppearance()) {
        };

        return tree;
    }

}
