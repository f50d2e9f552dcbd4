/*
 * Supplies a preferences editor page whose view is a single button. The button clears every
 * registered client preferences storage and then offers to reload the browser page. The page keeps
 * the default null category, so the manager tree shows it at the top level.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.preferences.gwt.client.editor.PreferencesEditorPage;
import ru.ralvotec.abi.workspace.gwt.client.settings.ClientPreferences;
import ru.ralvotec.abi.workspace.gwt.client.settings.PreferencesStorage;

class PrefencesStorageCleanerEditorPage implements PreferencesEditorPage {

    private static class PrefencesStorageCleanerEditorPageView extends CompositeLayout {

        PrefencesStorageCleanerEditorPageView() {
            initWidget(UI.containers().vertical().add(UI.form()
                    .buttonsAligingLeft()
                    .button("Сбросить все настройки", this::resetAllSettings).build())
                    .build());
        }

        private void resetAllSettings() {
            for (PreferencesStorage prefStorage : ClientPreferences.getRegisteredStorages()) {
                prefStorage.removeAll();
            }
            // The storages are already cleared before this dialog opens, so answering no only
            // skips the reload and restores nothing.
            UI.dialogs().confirm("Подтверждение", "После сброса настроек рекомендуется обновить страницу. Хотите сделать это сейчас?", answer -> {
                if (answer) {
                    // reload current page
                    Window.Location.reload();
                }
            });
        }
    }

    @Override
    public String getId() {
        // The manager view uses this id as the tree key, so it must differ from every other page
        // id.
        return "preferences.cleaner";
    }

    @Override
    public String getName() {
        return "Настройки пользователя";
    }

    @Override
    public Widget createView() {
        return new PrefencesStorageCleanerEditorPageView();
    }

}
