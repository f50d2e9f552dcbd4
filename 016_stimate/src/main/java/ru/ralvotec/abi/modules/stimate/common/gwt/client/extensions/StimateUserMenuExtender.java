/*
 * Adds two entries to the user menu: a submenu to switch to another available workplace and a
 * submenu to switch organization. Both read attributes from the current user's security details.
 * The workplace list is built at once from a comma-separated attribute. The organization list is
 * fetched asynchronously through StimateSecurityRest, and its menu item stays hidden until that
 * call returns at least one alternative. Selecting an entry hands the switch to AbiWorkspaceUtils.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.extensions;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.security.model.OrganizationConfig;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.AbiWorkspaceUtils;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.Lists;

public class StimateUserMenuExtender implements ConsumerExtension<Menu> {

    /**
     * Item data key for the organization's config name; it is written when the items are built and
     * read in the selection handler.
     */
    private static final String KEY_CONFIG_NAME = "newConfigName";

    public StimateUserMenuExtender() {
        // Ничего не делаем
    }

    @Override
    public void consume(final Menu menu) {
        addWorkspaceChanger(menu);
        addOrganizationChanger(menu);
    }

    private void addWorkspaceChanger(final Menu menu) {
        final WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();

        final String workplace = details.getAttribute("stimate.workplace");
        final String workplacesStr = details.getAttribute("stimate.availableWorkplaces");

        if (!Strings.isNullOrEmpty(workplacesStr)) {
            // Empty pieces are dropped, but pieces are not trimmed. With "A,B,C" and current
            // workplace "b", the case-insensitive filter leaves A and C.
            List<String> workplaces = Splitter.on(',').omitEmptyStrings().splitToList(workplacesStr);
            workplaces = Lists.filter(workplaces, item -> !item.equalsIgnoreCase(workplace)).toList();

            // If the current workplace is the only one, no switch item is added at all.
            if (!workplaces.isEmpty()) {
                final MenuItem switchMenuItem = new MenuItem("Сменить рабочее место");
                menu.add(switchMenuItem);

                final Menu switchMenu = new Menu();
                switchMenuItem.setSubMenu(switchMenu);

                for (final String wplace : workplaces) {
                    if (wplace.equalsIgnoreCase(workplace)) {
                        continue;
                    }

                    final MenuItem menuItem = new MenuItem(wplace);
                    // Marks the items built here so the selection handler acts only on them.
                    menuItem.setData("workplaceSwitcher", "true");
                    switchMenu.add(menuItem);
                }

                switchMenu.addSelectionHandler(e -> {
                    final MenuItem selectedItem = (MenuItem) e.getSelectedItem();
                    final String newWorkplace = selectedItem.getText();
                    if (selectedItem.getData("workplaceSwitcher") != null) {
                        AbiWorkspaceUtils.changeWorkplace(newWorkplace);
                    }
                });
            }
        }
    }

    private void addOrganizationChanger(final Menu menu) {
        // The item is added hidden before the asynchronous call, so its position among the menu
        // items is set now. It is shown only after the reply yields an alternative.
        final MenuItem switchMenuItem = new MenuItem("Cменить организацию");
        menu.add(switchMenuItem);
        switchMenuItem.setId("switchOrganizationMenuItem");
        switchMenuItem.setVisible(false);

        final WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();

        final String configName = details.getAttribute("stimate.loginConfigName");
        final String mainConfigName = details.getAttribute("stimate.mainConfigName");
        final String userName = details.getAttribute("stimate.username");
        final String organizationName = details.getAttribute("stimate.organizationName");
        // Without a current organization the item stays hidden and no request is made.
        if (Strings.isNullOrEmpty(organizationName)) {
            return;
        }

        StimateSecurityRest.$.getUserOrganizationsConfig(mainConfigName, userName).success(result -> {
            if (!result.isUserHasOrgs()) {
                return;
            }

            // Drops only the entry that matches both the current organization name and the login
            // config, where a null entry config counts as mainConfigName. For example, for
            // organization X logged in on mainConfigName, {X, null} is dropped while {X, alt}
            // stays.
            final List<OrganizationConfig> organizationConfigs = result.getOrganizationConfigs().stream()
                    .filter(config -> !organizationName.equals(config.getName())
                            || !configName.equals(config.getConfig() == null ? mainConfigName : config.getConfig()))
                    .collect(Collectors.toList());
            if (organizationConfigs.isEmpty()) {
                return;
            }

            final Menu switchMenu = new Menu();
            switchMenuItem.setSubMenu(switchMenu);

            organizationConfigs.forEach(config -> {
                final MenuItem menuItem = new MenuItem(config.getName());
                menuItem.setData(KEY_CONFIG_NAME, config.getConfig());
                switchMenu.add(menuItem);
            });

            switchMenu.addSelectionHandler(e -> {
                final MenuItem selectedItem = (MenuItem) e.getSelectedItem();
                final String newConfigName = (String) selectedItem.getData(KEY_CONFIG_NAME);
                final String newOrganizationName = selectedItem.getText();
                // An empty or missing config on the item falls back to mainConfigName.
                AbiWorkspaceUtils.changeOrganization(newOrganizationName, mainConfigName,
                        Strings.isNullOrEmpty(newConfigName) ? mainConfigName : newConfigName);
            });

            switchMenuItem.setVisible(true);
        });
    }
}
