/*
 * Builds the main toolbar from the workspace's main-toolbar navigation model once the workspace is
 * initialized, and lets callers add or remove navigation items later. Each navigation item becomes
 * a separator, a toggle button or a text button, and its children go into a drop-down menu built
 * recursively. Buttons keep their navigation item under the "navigationItem" data key, and one
 * shared select handler reads it back to fire a selection event and navigate.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.button.CellButtonBase;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.button.ToggleButton;
import com.sencha.gxt.widget.core.client.container.Container;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.ClassUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.ToolItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;
import ru.ralvotec.common.shared.util.Lists;

public class MainToolBarSiteItem extends ToolBarSiteItem {

    private static final String SEPARATOR_CAPTION = "-";

    private SelectEvent.SelectHandler handler = new SelectEvent.SelectHandler() {
        public void onSelect(SelectEvent event) {
            onItemSelected(event);
        }
    };

    public MainToolBarSiteItem() {
        super("mainToolbar", "Панель инструментов");
        Application.addHandler(WorkspaceInitializedEvent.TYPE, new WorkspaceInitializedEvent.Handler() {
            @Override
            public void onEvent(WorkspaceInitializedEvent event) {
                MainToolBarSiteItem.this.onWorkspaceInitialized(event);
            }
        });
    }

    /**
     * Appends the given items after the existing toolbar contents.
     */
    public void addNavigationItems(List<NavigationItem> items) {
        getToolBar().forceLayout();
        addItems(items, getToolBar());
        forceLayout();
    }

    /**
     * Removes only widgets that hold these exact item instances; equal but distinct objects stay.
     */
    public void removeNavigationItems(List<NavigationItem> mainMenuMergeInfo) {
        for (NavigationItem navigationItem : mainMenuMergeInfo) {
            removeNavigationItem(navigationItem);
        }
        forceLayout();
    }

    private void onWorkspaceInitialized(WorkspaceInitializedEvent event) {
        Log.debug(ClassUtils.getSimpleName(this), "Fill main toolbar");
        NavigationModel model = Application.getWorkspace().getMainToolbar();
        addItems(model.getRoots(), getToolBar());
    }

    /**
     * Works for both the toolbar and child menus, since each is a container; createToolItem calls
     * back here for children, so nesting depth follows the model.
     */
    private void addItems(List<NavigationItem> items, Container container) {
        for (NavigationItem item : items) {
            container.add(createToolItem(item));
        }
    }

    private Widget createToolItem(NavigationItem item) {
        Widget toolItem;
        // "-" becomes a separator; it gets no handler or data, only the debug id below.
        if (SEPARATOR_CAPTION.equals(item.getTitle())) {
            toolItem = new SeparatorToolItem();
        } else {
            CellButtonBase widget;
            // Checkable items get a toggle button that starts in the item's checked state.
            if (item.isCheckable()) {
                ToggleButton tb = new ToggleButton();
                tb.setValue(item.isChecked());
                widget = tb;
            } else {
                widget = new TextButton();
            }
            toolItem = widget;

            //Для обработчика нажатий
            widget.setData("navigationItem", item);
            widget.addSelectHandler(handler);

            //Дополнительные параметры
            if (!Strings.isNullOrEmpty(item.getTooltip())) widget.setToolTip(item.getTooltip());
            if (item.getIcon() != null) widget.setIcon(item.getIcon());
            if (!Strings.isNullOrEmpty(item.getTitle())) widget.setText(item.getTitle());
            // Children become widgets of a drop-down menu attached to this button, built with the
            // same rules.
            if (!Lists.isNullOrEmpty(item.getChilds())) {
                AbiMenu menu = new AbiMenu();
                widget.setMenu(menu);
                addItems(item.getChilds(), menu);
            }
        }
        //debug
        if (item.getId() != null) {
            toolItem.ensureDebugId("mainToolItem-" + item.getId().replace(' ', '_'));
        }
        return toolItem;
    }

    private void forceLayout() {
    }

    private void removeNavigationItem(NavigationItem navigationItem) {
        for (Widget widget : getToolBar()) {
            if (widget instanceof Component) {
                NavigationItem dataItem = ((Component) widget).getData("navigationItem");
                if (dataItem != null && dataItem == navigationItem) getToolBar().remove(widget);
            }
        }
    }

    /**
     * For a toggle button, the new pressed state is written back to the navigation item before the
     * event fires. A false result from Application.fire stops navigation, and a null token means
     * no navigation.
     */
    private void onItemSelected(SelectEvent event) {
        Component item = ((Component) event.getSource());
        NavigationItem navigationItem = item.getData("navigationItem");
        if (navigationItem.isCheckable() && item instanceof ToggleButton) {
            navigationItem.setChecked(((ToggleButton) item).getValue());
        }
        if (navigationItem != null) {
            if (!Application.fire(new ToolItemSelectedEvent(navigationItem))) return;
            if (navigationItem.getToken() != null) Navigation.goToToken(navigationItem.getToken());
        }
    }

}
