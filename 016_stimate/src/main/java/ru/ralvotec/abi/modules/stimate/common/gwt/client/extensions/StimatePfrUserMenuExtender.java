/*
 * Replaces the user menu's contents with a single logout entry when PFR login is enabled. The
 * entry checks for unsaved local document changes and either opens a confirmation dialog or logs
 * out at once.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.extensions;

import com.google.gwt.core.client.Scheduler;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateLogOutDialog;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentsLocalChangesManager;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class StimatePfrUserMenuExtender implements ConsumerExtension<Menu> {

    public StimatePfrUserMenuExtender() {
        // Ничего не делаем
    }

    @Override
    public void consume(final Menu menu) {
        if (StimateClientInfo.isPfrLoginEnabled()) {
            addPfrWorkspaceChanger(menu);
        }
    }

    private void addPfrWorkspaceChanger(final Menu menu) {
        // Runs on every attach event, deferred until the current browser event finishes, so items
        // added during the same pass are cleared too and the menu ends with only the logout item.
        menu.addAttachHandler(attachEvent -> Scheduler.get().scheduleDeferred(() -> {
            menu.clear();
            menu.add(createPfrLogOutMenuitem());
        }));
    }

    private MenuItem createPfrLogOutMenuitem() {
        final MenuItem logOutMenuItem = new MenuItem("Выход", StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("162")));
        logOutMenuItem.addSelectionHandler(selectionEvent -> {
            // Unsaved changes go through the dialog rather than straight to logout.
            if (StimateDocumentsLocalChangesManager.hasUnsavedChanges()) {
                final StimateLogOutDialog dialog = new StimateLogOutDialog();
                dialog.show();
            } else {
                ClientSecurity.get().logout();
            }
        });

        return logOutMenuItem;
    }

}
