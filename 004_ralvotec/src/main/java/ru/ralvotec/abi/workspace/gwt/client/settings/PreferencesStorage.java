/*
 * Wraps a key-value storage and hands out preference nodes per entry name, saving an entry
 * whenever a node made from it reports a change. Reading is asynchronous through Future, and
 * whenReady lets callers wait for the storage's loaded event before reading.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import ru.ralvotec.common.gwt.client.storage.KeyValueStorage;
import ru.ralvotec.common.gwt.client.storage.StorageEntry;
import ru.ralvotec.common.gwt.client.storage.StorageValue;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

public class PreferencesStorage {

    private final KeyValueStorage storage;

    /**
     * Every property change or removal is turned into a write of the whole entry with storage.set.
     */
    private class PreferencesNodeListenerImpl implements PreferencesNodeListener {

        @Override
        public void onNodePropertyChanged(StorageEntry node, String key, Object value) {
            onNodeChanged(node);
        }

        @Override
        public void onNodePropertyRemoved(StorageEntry node, String propertyPath) {
            onNodeChanged(node);
        }

        @Override
        public void onNodeChanged(StorageEntry node) {
            storage.set(node);
        }
    }
    private final PreferencesNodeListenerImpl nodeListener = new PreferencesNodeListenerImpl();

    private FutureImpl<PreferencesStorage> whenReadyFuture;

    PreferencesStorage(KeyValueStorage storage) {
        this.storage = storage;
    }
    
    /**
     * Вернёт узел настроек с указанным именем, либо создаст новый пустой узел
     */
    public Future<PreferencesNode> get(String nodeName) {
        return storage.get(nodeName)
                .map(r -> {
                    // A missing entry or one without a value becomes a fresh empty entry that is
                    // not stored until the first write through the returned node.
                    StorageEntry storageNode = r != null 
                            ? r
                            : new StorageEntry(nodeName, StorageValue.empty());
                    if (storageNode.getValue() == null) {
                        storageNode = new StorageEntry(nodeName, StorageValue.empty());
                    }
                    return new PreferencesNodeImpl(nodeListener, storageNode, "");
                });
    }

    public Future<Void> remove(String nodeName) {
        return storage.remove(nodeName);
    }

    public Future<Void> removeAll() {
        return storage.clear();
    }

    public Future<PreferencesStorage> whenReady() {
        if (storage.isReady()) {
            return FutureImpl.of(this);
        }
        // The future and its loaded-event handler are created once and shared by all later callers
        // waiting on the same storage.
        if (whenReadyFuture == null) {
            storage.addKeyValueStorageLoadedEventHandler(e -> whenReadyFuture.completeWithSuccess(this));
            whenReadyFuture = new FutureImpl<>();
        }
        return whenReadyFuture;
    }

}
