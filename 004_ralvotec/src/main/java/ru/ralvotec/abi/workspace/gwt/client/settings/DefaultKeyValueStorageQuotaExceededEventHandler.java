/*
 * Asks the user, once per handler instance, whether to wipe the personal settings when a key-value
 * storage runs out of space; confirming clears the storage that raised the event.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.storage.KeyValueStorageQuotaExceededEvent;

/**
 * Обработчик события превышения дозволенного обьёма хранилища
 */
class DefaultKeyValueStorageQuotaExceededEventHandler implements KeyValueStorageQuotaExceededEvent.KeyValueStorageQuotaExceededEventHandler {

    private boolean shown;

    @Override
    public void onKeyValueStorageQuotaExceededEvent(KeyValueStorageQuotaExceededEvent event) {
        if (shown) {
            return;
        }
        // Set before asking, so further quota events are ignored even if the user declines.
        shown = true;
        Application.getWorkspace().confirm("Настройки",
                "Закончилось свободное пространство для хранения персональных настроек."
                + " Хотите сбросить все настройки и освободить свободное пространство?",
                event.getStorage()::clear);
    }

}
