/*
 * Client entry point that relocates the program manager's navigation item under the administration
 * section. It builds a new item with the id "stimate.programs.manager", plus a token and an icon.
 * Only when both the administration item and an existing item with that id are found does it move
 * the item. It then copies the old item's permissions, detaches the old item from its parent and
 * adds the new one under administration.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateNavigationUtils;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.StimateDocumentsImages;
import ru.ralvotec.abi.modules.stimate.programs.ProgramsConstants;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class ProgramsClientModule extends BaseModule
{

    @Override
    public String getId()
    {
        return ProgramsConstants.MODULE_ID;
    }

    @Override
    public void initialize()
    {
        // Built from getId() and MANAGER_SITE_ITEM_ID, so the id is "stimate.programs.manager",
        // the same id looked up in the navigation model below.
        final NavigationItem managerItem = new NavigationItem(
            getId() + "." + ProgramsConstants.MANAGER_SITE_ITEM_ID,
            "Менеджер программ");
        managerItem.setToken(new Token(getId(), ProgramsConstants.MANAGER_SITE_ITEM_ID));
        managerItem.setIcon(StimateDocumentsImages.INSTANCE.table());

        final NavigationItem administration = StimateNavigationUtils.findAdministrationNavigationItem();
        // If either lookup returns null, nothing changes and the new item is discarded. Without an
        // already registered item, this method adds no manager entry at all.
        if (administration != null)
        {
            final NavigationItem oldItem = Navigation.getModel().findById(managerItem.getId());
            if (oldItem != null)
            {
                // Permissions are copied before the old item is removed, so the relocated item
                // keeps the access rules of the item it replaces.
                managerItem.setPermissions(oldItem.getPermissions());
                oldItem.getParent().remove(oldItem);
                administration.addChilds(managerItem);
            }
        }
    }
}
