/*
 * Renders a horizontal trail for the current navigation item: a home icon, then the titles of the
 * other entries on the model's path to that item, separated by slashes. The trail is rebuilt by
 * the navigation event handlers that initialize registers. Clicking the icon or a title opens a
 * dropdown menu anchored below it. The menu holds a navigation tree that is created on first use
 * and rooted at the clicked item, or at the item with id "root" for the icon. Picking a tree node
 * that has a token navigates to it and hides the menu. The menu's hide handler resets the shared
 * state that stops a repeated click on the same entry from reopening it.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.event.BeforeShowContextMenuEvent;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.List;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateDefaultEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateToViewEvent;
import ru.ralvotec.abi.workspace.gwt.client.resources.WorkspaceResources;

public class Breadcrumb extends Composite {
    /**
     * Holds the home icon first, then alternating separators and title labels; setNavigationItem
     * rebuilds it from scratch.
     */
    private final HorizontalPanel pathPanel = new HorizontalPanel();
    /**
     * Created on the first click in onPathItemClicked, before getMenu first runs, because getMenu
     * builds the menu around whatever tree exists at that moment.
     */
    private BreadcrumbNavigationTree navigationTree;
    private ComponentMenu<BreadcrumbNavigationTree> menu;
    private Image homeIcon;
    /**
     * Which entry opened the currently shown menu: null both for the home icon and when no menu is
     * open, so it only counts together with menuExpanded.
     */
    private NavigationItem expandedNavigationItem;
    private boolean menuExpanded;

    public Breadcrumb() {
        pathPanel.addStyleName(WorkspaceResources.CSS.contentPanelPathContainer());
        pathPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

        homeIcon = new Image(WorkspaceResources.INSTANCE.home());
        homeIcon.ensureDebugId("breadcrumb-homeIcon");
        homeIcon.addStyleName(WorkspaceResources.CSS.contentPanelPathIcon());
        // A null item stands for the home icon and later makes the dropdown tree start at the
        // "root" item.
        homeIcon.addClickHandler(event -> onPathItemClicked(null, event.getSource()));
        pathPanel.add(homeIcon);

        initWidget(pathPanel);
    }

    /**
     * Until this runs, the breadcrumb ignores navigation and shows only the home icon.
     */
    public void initialize() {
        Application.addHandler(NavigateToViewEvent.TYPE, event -> setNavigationItem(event.getNavigationItem()));

        Application.addHandler(NavigateDefaultEvent.TYPE, event -> setNavigationItem(null));
    }

    public void setNavigationItem(NavigationItem item) {
        // Clearing also removes the home icon, so it is added back before the early return for
        // null.
        pathPanel.clear();
        pathPanel.add(homeIcon);

        if (item == null) {
            return;
        }

        // List.remove drops the first entry equal to item, so the trail stops before the current
        // view.
        List<NavigationItem> path = Navigation.getModel().getPath(item);
        // Удаляем самый последний узел, который является текущим
        path.remove(item);

        for (final NavigationItem navigationItem : path) {
            // The home icon is always present, so this count is never zero and every title gets a
            // separator: the path [A, B, current] renders as home / A / B.
            if (pathPanel.getWidgetCount() != 0) {
                Label separator = new Label("/");
                separator.addStyleName(WorkspaceResources.CSS.contentPanelPathSeparator());
                pathPanel.add(separator);
            }

            Label label = new Label(navigationItem.getTitle());
            label.addStyleName(WorkspaceResources.CSS.contentPanelPathLabel());
            // Each label captures its own item, so clicking it roots the dropdown tree at that
            // item.
            label.addClickHandler(event -> onPathItemClicked(navigationItem, event.getSource()));

            pathPanel.add(label);
        }
    }

    /**
     * Builds the menu once and reuses it; only onPathItemClicked calls this, after navigationTree
     * is set.
     */
    private Menu getMenu() {
        if (menu == null) {
            menu = new ComponentMenu<>(navigationTree);
            // Puts the anchoring label or icon on the menu's ignore list, leaving clicks on it to
            // the widget's own handler, which then decides whether to reopen.
            menu.setIgnoreSourceWidget(true);
            menu.addHideHandler(new HideEvent.HideHandler() {
                @Override
                public void onHide(HideEvent event) {
                    // Resetting here lets the next click on the same entry open the menu again.
                    menuExpanded = false;
                    expandedNavigationItem = null;
                }
            });

        }

        return menu;
    }

    private void onPathItemClicked(final NavigationItem navigationItem, final Object widget) {
        // Uses an identity comparison; a second click on the entry whose menu is open does
        // nothing, and the same holds for repeated home icon clicks because both sides are null.
        if (menuExpanded && (expandedNavigationItem == navigationItem)) {
            return;
        }

        if (navigationTree == null) {
            navigationTree = new BreadcrumbNavigationTree();
            navigationTree.setWidth(270);
            navigationTree.setHeight(200);
            navigationTree.getTree().addBeforeShowContextMenuHandler(new BeforeShowContextMenuEvent.BeforeShowContextMenuHandler() {
                @Override
                public void onBeforeShowContextMenu(BeforeShowContextMenuEvent event) {
                    // Cancelling every context menu request keeps the tree's right-click menu from
                    // appearing inside the dropdown.
                    event.setCancelled(true);
                }
            });
            navigationTree.addSelectionHandler(new SelectionHandler<NavigationItem>() {
                @Override
                public void onSelection(SelectionEvent<NavigationItem> event) {
                    NavigationItem selectedItem = event.getSelectedItem();
                    // Nodes without a token neither navigate nor close the menu; menu is non-null
                    // here because a selection can only happen while it is shown.
                    if (selectedItem.getToken() != null) {
                        Navigation.goToToken(event.getSelectedItem().getToken());
                        menu.hide();
                    }
                }
            });
        }

        // Aligns the menu's top-left corner with the widget's bottom-left corner, then shifts it 0
        // pixels sideways and 2 pixels down.
        getMenu().show(((Widget) widget).getElement(),
                new Style.AnchorAlignment(Style.Anchor.TOP_LEFT, Style.Anchor.BOTTOM_LEFT),
                0, 2);
        menuExpanded = true;
        expandedNavigationItem = navigationItem;
        // The root is set on each click, so reopening from another entry swaps the tree's
        // contents.
        navigationTree.setRoot((navigationItem != null) ? navigationItem : Navigation.getModel().findById("root"));
    }

}
