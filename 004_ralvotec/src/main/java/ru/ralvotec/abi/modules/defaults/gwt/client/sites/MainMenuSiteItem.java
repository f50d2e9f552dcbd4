/*
 * Keeps the main menu bar in step with the workspace's main-menu navigation model. It does this by
 * merging the model into the existing widgets in place, not by rebuilding them. The merge runs
 * once the workspace is initialized, and it expects onAttached to have stored the menu bar first.
 * Each menu item stores its navigation item under a data key, and one shared selection handler
 * reads that key to fire an event and navigate.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.HasLayout;
import com.sencha.gxt.widget.core.client.container.InsertContainer;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuBar;
import com.sencha.gxt.widget.core.client.menu.MenuBarItem;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.MenuItemAdapter;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.MenuBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.MenuItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;

public class MainMenuSiteItem extends MenuBarSiteItem {

    private static final String SEPARATOR_TITLE = "-";
    private static final String KEY_NAVIGATION_ITEM = "navigationItem";

    private MenuBar menuBar;
    /**
     * Shared by every submenu. Items without stored navigation data, such as bar headers, are
     * ignored. A false result from Application.fire stops navigation, and an item with a null
     * token fires the event without navigating.
     */
    private final SelectionHandler<Item> handler = event -> {
        MenuItem item = (MenuItem) event.getSelectedItem();
        NavigationItem navigationItem = item.<NavigationItem>getData(KEY_NAVIGATION_ITEM);
        if (navigationItem != null) {
            if (!Application.fire(new MenuItemSelectedEvent(navigationItem))) return;
            if (navigationItem.getToken() != null) Navigation.goToToken(navigationItem.getToken());
        }
    };

    public MainMenuSiteItem() {
        super("mainMenu", "Главное меню");
        subscripe();
    }

    /**
     * Merges the model's roots into the bar, then defers forceLayout on the nearest parent with a
     * layout until the current event finishes, so the new items get sized.
     */
    public void updateView() {
        NavigationModel mainMenu = Application.getWorkspace().getMainMenu();

        List<NavigationItem> roots = mainMenu.getRoots();
        merge(menuBar, roots);

        final HasLayout resizeContainer = WidgetUtils.findParentWithLayout(menuBar);
        if (resizeContainer != null) {
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                public void execute() {
                    resizeContainer.forceLayout();
                }
            });
        }
    }

    protected void onAttached() {
        menuBar = getMenuBar();
    }

    /**
     * Объединяет структуру меню
     * 
     * @param container
     *            Контейнер в который будут добавлены все пункты из коллекции navItems
     * @param navItems
     *            Список (коллекция) всех пунктов меню
     */
    private void merge(InsertContainer container, List<NavigationItem> navItems) {
        // Walks the model in order so that position i in the container ends up holding entry i. It
        // reuses a matching widget if one exists at or after i, and otherwise inserts a new one.
        for (int i = 0; i < navItems.size(); i++) {
            NavigationItem navItem = navItems.get(i);
            // Matching ignores case and only searches widgets not yet placed, so each widget is
            // reused by at most one entry.
            Widget menuItemWidget = findMenuItemByText(container, navItem.getTitle(), i);

            if (menuItemWidget != null) {
                int menuItemIdx = container.getWidgetIndex(menuItemWidget);

                MenuItemAdapter menuItem = new MenuItemAdapter(menuItemWidget);
                syncMenuItem(navItem, menuItem);
                if (menuItemWidget instanceof MenuItem) {
                    ((MenuItem) menuItemWidget).setData(KEY_NAVIGATION_ITEM, navItem);
                    ((MenuItem) menuItemWidget).setIcon(navItem.getIcon());
                }

                // Moves a reused widget down to slot i. For example, container [A,B,C] with model
                // [B,A]: B moves from 1 to 0, giving [B,A,C]; A is already at 1; then the trim
                // below drops C.
                if (menuItemIdx != i) {
                    container.remove(menuItemIdx);
                    container.insert(menuItemWidget, Math.min(i, container.getWidgetCount()));
                }
            } else {
                // A title of "-" becomes a separator, never a clickable item.
                if (SEPARATOR_TITLE.equals(navItem.getTitle())) {
                    container.insert(new SeparatorMenuItem(), i);
                } else {
                    MenuItemAdapter menuItem = null;
                    // Top-level entries become bar items, which always get a drop-down menu;
                    // syncMenuItem then removes that menu if the entry has no children.
                    if (container instanceof MenuBar) {
                        menuItem = new MenuItemAdapter(new MenuBarItem(navItem.getTitle()));
                        menuItem.ensureMenu(handler);
                    } else {
                        menuItem = new MenuItemAdapter(createMenuItem(navItem));
                    }
                    syncMenuItem(navItem, menuItem);
                    container.insert(menuItem.asComponent(), i);
                }
            }
        }
        // Widgets left after the last model entry no longer match anything and are removed from
        // the end.
        while (container.getWidgetCount() > navItems.size()) {
            container.remove(container.getWidgetCount() - 1);
        }
    }

    /**
     * Recurses into children through the adapter's menu, so the whole tree is merged with the same
     * rules. An entry with no children loses any stale submenu.
     */
    private void syncMenuItem(NavigationItem navItem, MenuItemAdapter menuItem) {
        if (navItem.getChilds().isEmpty()) {
            menuItem.removeMenu();
        } else {
            merge(menuItem.ensureMenu(handler), navItem.getChilds());
        }
    }

    private void subscripe() {
        Application.addHandler(WorkspaceInitializedEvent.TYPE, new WorkspaceInitializedEvent.Handler() {
            @Override
            public void onEvent(WorkspaceInitializedEvent event) {
                updateView();
            }
        });
    }

    /**
     * Returns the first widget from fromIndex on whose text equals the given text ignoring case,
     * or null.
     */
    private Widget findMenuItemByText(InsertContainer container, String text, int fromIndex) {
        for (int j = fromIndex; j < container.getWidgetCount(); j++) {
            Widget widget = container.getWidget(j);
            if (widget instanceof HasText && ((HasText) widget).getText().equalsIgnoreCase(text)) {
                return widget;
            }
        }
        return null;
    }

    private MenuItem createMenuItem(NavigationItem item) {
        MenuItem menuItem = new MenuItem(item.getTitle());
        menuItem.setData(KEY_NAVIGATION_ITEM, item);

        if (item.getIcon() != null) {
            menuItem.setIcon(item.getIcon());
        }
        return menuItem;
    }

}
