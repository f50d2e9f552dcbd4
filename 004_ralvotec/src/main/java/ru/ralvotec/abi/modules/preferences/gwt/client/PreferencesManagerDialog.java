/*
 * Shows one shared preferences dialog per page load. The dialog and its view are built on the
 * first show and reused afterwards. As a result, the category tree reflects the editor pages known
 * at that first show.
 */
package ru.ralvotec.abi.modules.preferences.gwt.client;

import com.sencha.gxt.widget.core.client.Dialog;

import ru.ralvotec.abi.common.gwt.client.ui.UI;

class PreferencesManagerDialog {

    private static PreferencesManagerDialog INSTANCE = new PreferencesManagerDialog();

    private Dialog dialog;

    public static void show() {
        INSTANCE.showInternal();
    }

    private void showInternal() {
        if (dialog == null) {
            dialog = UI.decorate(new PreferencesManagerView())
                    .dialog()
                    .header("Настройки")
                    .button("Закрыть", this::onClose)
                    .size(500, 400).build();
        }
        dialog.setResizable(true);
        dialog.setMaximizable(true);
        dialog.show();
    }

    private void onClose() {
        dialog.hide();
    }

}
