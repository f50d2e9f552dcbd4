/*
 * Adds a right-aligned debug button to a toolbar site item, with a drop-down menu whose single
 * entry opens a debug panel dialog. The menu is exposed through HasMenu so other code can add
 * entries to it. Once the workspace is initialized, the toolbar is laid out again.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.modules.debug.gwt.client.DebugPanelDialog;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;

public class DebugBarSiteItem extends ToolBarSiteItem implements HasMenu {

    private final TextButton debugButton = new TextButton("Отладочная информация");
    /**
     * Selection is matched by identity against this item, so other entries added through getMenu
     * do nothing here.
     */
    private final MenuItem statistic;
    private DebugPanelDialog dialog;

    public DebugBarSiteItem() {
        super("debugBar", "Debug");
        Menu menu = new AbiMenu();
        // The handler is registered before statistic is assigned; it is only read when a selection
        // happens, by which time the field is set.
        menu.addSelectionHandler(new SelectionHandler<Item>() {
            @Override
            public void onSelection(SelectionEvent<Item> event) {
                if (event.getSelectedItem() == statistic) {
                    showDebugInfo();
                }
            }
        });
        statistic = new MenuItem("Статистика");
        menu.add(statistic);
        debugButton.setMenu(menu);

        subscribe();
    }

    private void subscribe() {
        Application.addHandler(WorkspaceInitializedEvent.TYPE, new WorkspaceInitializedEvent.Handler() {
            @Override
            public void onEvent(WorkspaceInitializedEvent event) {
                // Forces a toolbar layout once the workspace is built, so the button added in
                // onAttached gets measured.
                getToolBar().forceLayout();
            }
        });
    }

    /**
     * Lazily creates the dialog. A hide handler clears the field, so the next selection builds a
     * fresh dialog instead of reusing a closed one.
     */
    private void showDebugInfo() {
        if (dialog == null) {
            dialog = new DebugPanelDialog();
            dialog.addHideHandler(new HideEvent.HideHandler() {
                @Override
                public void onHide(HideEvent event) {
                    dialog = null;
                }
            });
        }
        dialog.show();
    }

    @Override
    public void onAttached(SiteHost siteHost) {
        super.onAttached(siteHost);
        // The button is added only on attach because the toolbar is reached through getToolBar.
        getToolBar().add(debugButton, Style.HorizontalAlignment.RIGHT);
    }

    @Override
    public Menu getMenu() {
        return debugButton.getMenu();
    }


}
