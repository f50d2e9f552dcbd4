/*
 * Adds a user button to the workspace toolbar. The button shows the current user name and opens a
 * dropdown menu that ends with a logout item. The button is created in the constructor and placed
 * on the toolbar on attach, but its text and menu are filled in only when the
 * workspace-initialized event arrives. Selecting the logout item fires a logout request event, and
 * the session is logged out only when firing returns true.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.modules.defaults.gwt.client.extensions.WorkspaceDefaultsExtensions;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.events.LogoutRequestEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;

public class UserBarSiteItem extends ToolBarSiteItem {

    private TextButton logoutButton;

    private MenuItem logoutMenuItem;

    /**
     * Extension group looked up from the registry when the object is built. It rewrites the
     * displayed user name and lets other code add items to the menu before the logout item.
     */
    private WorkspaceDefaultsExtensions extensions = ServicesRegistry.get(Extensions.class)
            .group(WorkspaceDefaultsExtensions.class);


    public UserBarSiteItem() {
        super("userBar", "Пользователь");
        // The button starts with no text and no menu, so onAttached can place it on the toolbar
        // before the workspace is initialized.
        logoutButton = new TextButton();
        logoutButton.ensureDebugId("userBarLogoutButton");
        logoutButton.setIcon(CommonResources.$.user());
        // Registers for the initialization event in the constructor, so the handler is in place
        // before that event can fire.
        subscribe();
    }

    private void subscribe() {
        Application.addHandler(WorkspaceInitializedEvent.TYPE,
                (WorkspaceInitializedEvent.Handler) this::onWorkspaceInitialized);
    }

    /**
     * The user name is read from Application only here, so the button text and menu cannot be
     * built earlier. Extension items are added first, which keeps logout as the last entry.
     * forceLayout is needed because the new text changes the button width.
     */
    private void onWorkspaceInitialized(WorkspaceInitializedEvent event) {
        String userName = Application.getUser().getUserName();
        userName = extensions.transformUserName(userName);
        logoutButton.setText(userName);
        Menu menu = new AbiMenu();
        extensions.extendUserBarMenu(menu);
        // One handler on the whole menu also receives selections of extension items, so
        // onMenuItemSelected has to filter them.
        menu.addSelectionHandler(this::onMenuItemSelected);
        logoutMenuItem = new MenuItem("Выход");
        logoutMenuItem.ensureDebugId("userBarLogoutMenuItem");
        logoutMenuItem.setIcon(DefaultResources.INSTANCE.logout());
        menu.add(logoutMenuItem);
        logoutButton.setMenu(menu);
        getToolBar().forceLayout();
    }

    private void onMenuItemSelected(SelectionEvent<Item> event) {
        // Compares by reference with the item created in onWorkspaceInitialized. Any other
        // selected item is ignored.
        if (event.getSelectedItem() == logoutMenuItem) //todo Рассмотреть масштабируемость
            doLogout();
    }

    private void doLogout() {
        // Logout runs only when fire returns true. On false, nothing more happens.
        if (Application.fire(new LogoutRequestEvent()))
            ClientSecurity.get().logout();
    }

    @Override
    public void onAttached(SiteHost siteHost) {
        super.onAttached(siteHost);
        // The button is added right-aligned only after the superclass has handled the attach.
        this.getToolBar().add(logoutButton, Style.HorizontalAlignment.RIGHT);
    }

}
