/*
 * Reads and writes plain string settings directly in the browser's localStorage, prefixing every
 * key, e.g. key theme is stored as ssk.ws.settings.theme; the singleton holds no state.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import com.google.gwt.storage.client.Storage;

import ru.ralvotec.common.annotaions.Experimental;

/**
 * Сервис, дающий возможность получить данные клиентских пользовательских настроек, сохранённых
 * в хранилище {@link Storage}
 */
@Experimental
public class WorkspaceClientSettings {

    private static final WorkspaceClientSettings instance = new WorkspaceClientSettings();
    private static final String KEY_PREFIX = "ssk.ws.settings.";

    public static WorkspaceClientSettings get() {
        return instance;
    }

    public String getString(String key, String defaultValue) {
        Storage storage = Storage.getLocalStorageIfSupported();
        final String item = storage.getItem(KEY_PREFIX + key);
        // A missing item, which getItem reports as null, falls back to defaultValue.
        return item != null ? item : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }
    
    public void set(String key, String value) {
        Storage storage = Storage.getLocalStorageIfSupported();
        // Overwrites any existing value stored under the same prefixed key.
        storage.setItem(KEY_PREFIX + key, value);
    }
    
}
