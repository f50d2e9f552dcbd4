/*
 * Client entry point for the scheduler. On initialization it moves the scheduler settings
 * navigation item under the Administration section when that section exists.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateNavigationUtils;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.StimateDocumentsImages;
import ru.ralvotec.abi.modules.stimate.scheduler.StimateSchedulerConstants;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class SchedulerClientModule extends BaseModule {

    @Override
    public String getId() {
        return StimateSchedulerConstants.MODULE_ID;
    }

    @Override
    public void initialize() {
        // The id becomes stimate.scheduler.settings, and the token points to the module's settings
        // view.
        NavigationItem navigationItem = new NavigationItem(getId() + ".settings", "Планировщик");
        navigationItem.setToken(new Token(getId(), "settings"));
        navigationItem.setIcon(StimateDocumentsImages.INSTANCE.table());
        NavigationItem parent = StimateNavigationUtils.findAdministrationNavigationItem();
        // With no Administration item, the existing navigation is left untouched.
        if (parent != null) {
            //Переносим пункт планировщика в раздел Администрирование
            NavigationItem toReplace = Navigation.getModel().findById(navigationItem.getId());
            navigationItem.setPermissions(toReplace.getPermissions());
            toReplace.getParent().remove(toReplace);
            parent.addChilds(navigationItem);

        }
    }


}
