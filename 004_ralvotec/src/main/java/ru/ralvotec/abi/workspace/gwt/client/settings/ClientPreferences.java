/*
 * Keeps one PreferencesStorage per scope in a static map, so every caller asking for the same
 * scope shares the same buffered wrapper and quota handler. Callers that may run before the
 * underlying key-value storage is open use load, which opens it asynchronously and registers it.
 * get is synchronous and only works once that storage has been opened, through load or directly
 * through Storages. Both paths end in registerStorage, the only place entries are added to the
 * map.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.common.gwt.client.storage.BufferedStorage;
import ru.ralvotec.common.gwt.client.storage.KeyValueStorage;
import ru.ralvotec.common.gwt.client.storage.KeyValueStorageQuotaExceededEvent;
import ru.ralvotec.common.gwt.client.storage.StorageType;
import ru.ralvotec.common.gwt.client.storage.Storages;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;
import ru.ralvotec.common.shared.util.EnumUtils;

public class ClientPreferences {

    private static final String STORAGE_NAME = "preferences";
    /**
     * Resolved once at class load from the application property
     * workspace.preferences.client.storage, default "client", matched to a StorageType constant
     * ignoring case.
     */
    private static final StorageType STORAGE_TYPE;

    private static final String DEFAULT_SCOPE = "ws.default";
    private static final Map<String, PreferencesStorage> storages = new HashMap<>();
    /**
     * One handler instance is attached to every registered storage, so its state is shared by all
     * scopes.
     */
    private static final KeyValueStorageQuotaExceededEvent.KeyValueStorageQuotaExceededEventHandler storageQuotaExceededHandler = new DefaultKeyValueStorageQuotaExceededEventHandler();

    static {
        STORAGE_TYPE = EnumUtils.getByNameIgnoreCase(StorageType.class,
                AppProperties.get("workspace.preferences.client.storage","client"));
    }
    
    public static Future<PreferencesStorage> load(String scope) {
        // The cache key is scope plus section, e.g. scope ws.default gives ws.default.preferences.
        final PreferencesStorage result = storages.get(createStorageKey(scope, STORAGE_NAME));
        if (result != null) {
            return FutureImpl.of(result);
        }            
        return Storages.open(STORAGE_TYPE, scope, STORAGE_NAME)
                .map(s -> registerStorage(createStorageKey(scope, STORAGE_NAME), s));
    }

    public static PreferencesStorage get() {
        return get(DEFAULT_SCOPE);
    }

    public static PreferencesStorage get(String scope) {
        return get(STORAGE_TYPE, scope, STORAGE_NAME);
    }

    public static Collection<PreferencesStorage> getRegisteredStorages() {
        // The returned collection is the map's live values view, not a copy.
        return storages.values();
    }

    private static PreferencesStorage get(StorageType storageType, String scope, String storageName) {
        final String storageKey = createStorageKey(scope, storageName);
        PreferencesStorage prefStorage = storages.get(storageKey);
        if (prefStorage == null) {
            KeyValueStorage storage = Storages.get(storageType, scope, storageName);
            // A null here means the storage for this scope was never opened, so synchronous access
            // is refused with IllegalStateException instead of opening it.
            if (storage == null) {
                throw new IllegalStateException("Хранилище настроек [" + storageType + "/" + scope + "/" + storageName + "] должно быть предварительно загружено");
            }
            prefStorage = registerStorage(storageKey, storage);
        }

        return prefStorage;
    }

    private static PreferencesStorage registerStorage(String storageKey, KeyValueStorage storage) {
        storage.addKeyValueStorageQuotaExceededEventHandler(storageQuotaExceededHandler);
        PreferencesStorage prefStorage = new PreferencesStorage(new BufferedStorage(storage));
        storages.put(storageKey, prefStorage);
        return prefStorage;
    }

    private static String createStorageKey(String scope, String section) {
        return scope + "." + section;
    }
}
