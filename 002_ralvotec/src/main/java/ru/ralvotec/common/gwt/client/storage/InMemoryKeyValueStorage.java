/*
 * Keeps entries in a static map of maps, keyed by "dataBase.storageName". Every instance built
 * with the same pair shares one data map for as long as the class is loaded. The Sync hooks
 * inherited from BaseSyncKeyValueStorage work directly on that shared map.
 */
package ru.ralvotec.common.gwt.client.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class InMemoryKeyValueStorage extends BaseSyncKeyValueStorage {

  private static final Map<String, Map<String, StorageEntry>> storages = new HashMap<>();

  private Map<String, StorageEntry> data;

  InMemoryKeyValueStorage(String dataBase, String storageName) {
    // For example, ("app", "cache") gives the key "app.cache". A second instance with the same
    // pair reuses the existing map.
    data = storages.computeIfAbsent(dataBase + "." + storageName, key -> new HashMap<>());
  }

  @Override
  protected List<StorageEntry> getSync(Collection<String> keys) {
    // A missing key gets a new StorageEntry with a null value, and that entry is stored. A read
    // therefore adds the key, and getAll will list it afterwards.
    return keys.stream()
        .map(key -> data.computeIfAbsent(key, k -> new StorageEntry(k, null)))
        .collect(Collectors.toList());
  }

  @Override
  protected List<StorageEntry> getAllSync() {
    // Returns a copy, so changing the list does not touch the stored map.
    return new ArrayList<>(data.values());
  }

  @Override
  protected void setAllSync(Collection<StorageEntry> nodes) {
    nodes.forEach(entry -> data.put(entry.getKey(), entry));

  }

  @Override
  protected void removeSync(Collection<String> keys) {
    keys.forEach(data::remove);
  }

  @Override
  protected void clearSync() {
    data.clear();
  }

}
