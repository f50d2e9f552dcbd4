/*
 * Registers the preferences module with the workspace. It adds a Settings branch to the main menu
 * and opens the preferences manager dialog when that branch's item is picked. It also sets up an
 * extension point group through which modules contribute editor pages, and uses that point itself
 * to contribute the settings reset page.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.preferences.PreferencesConstants;
import ru.ralvotec.abi.modules.preferences.gwt.client.extensions.PreferencesClientExtensions;
import ru.ralvotec.abi.modules.preferences.gwt.client.extensions.points.PreferencesClientExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.events.MenuItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

@EntryPoint
public class PreferencesClientModule
    extends BaseModule
    implements
    HasExtensionPoints,
    HasExtensions {

    @Override
    public String getId() {
        return PreferencesConstants.MODULE_ID;
    }

    @Override
    public void contributeMainMenu(MappedContribution<String, NavigationItem> contribution) {
        NavigationItem settingsRoot = new NavigationItem("settings", "Настройки");
        contribution.add("root", settingsRoot);

        NavigationItem navItem = new NavigationItem("settings.manager", "Управление настройками");
        // The parent key "settings" matches the id of the root item added just above, which places
        // this item beneath it.
        contribution.add("settings", navItem);
    }

    @EventBusHandler(MenuItemSelectedEvent.class)
    void onMainMenuItemSelectedHandler(MenuItemSelectedEvent event) {
        NavigationItem navigationItem = event.getNavigationItem();
        // Only the manager item is handled here; selections of any other menu item fall through
        // and are ignored.
        switch (navigationItem.getId()) {
        case "settings.manager":
            showPreferencesManager();
            return;
        }
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionPointsManager) {
        extensionPointsManager
                .registerExtesionPointsGroup(new PreferencesClientExtensionPoints(), new PreferencesClientExtensions());
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensionsManager) {
        // Looks up, by class, the points group registered in contributeExtensionPoints.
        PreferencesClientExtensionPoints extensionPoints =
                extensionsManager.pointsGroup(PreferencesClientExtensionPoints.class);

        // The supplier builds a new page object each time it is called.
        extensionPoints.registerPreferencesEditorPage(() -> new PrefencesStorageCleanerEditorPage());
    }

    private void showPreferencesManager() {
        PreferencesManagerDialog.show();
    }
}
