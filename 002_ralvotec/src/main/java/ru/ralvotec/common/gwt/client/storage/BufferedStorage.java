/*
 * Wraps another KeyValueStorage and keeps a per-instance map of the entries it has read or
 * written. get is answered from this map where possible, and only the missing keys go to the
 * delegate. set, remove and clear update the map first and then forward the call. open, shutdown,
 * getAll, isReady and handler registration go straight to the delegate. A key already in the map
 * keeps its buffered entry even if the delegate's data changes by another route.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.common.base.Preconditions;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

/**
 * Key value storage that buffer read data.
 */
public class BufferedStorage implements KeyValueStorage {

  private final KeyValueStorage delegate;
  /**
   * Keyed by entry key, and filled by both reads and writes.
   */
  private final Map<String, StorageEntry> buffer = new HashMap<>();

  public BufferedStorage(KeyValueStorage delegate) {
    this.delegate = Preconditions.checkNotNull(delegate);
  }

  @Override
  public Future<KeyValueStorage> open() {
    return delegate.open();
  }

  @Override
  public Future<Void> shutdown() {
    return delegate.shutdown();
  }
  
  
  @Override
  public Future<List<StorageEntry>> get(Collection<String> keys) {
    // The order of the result follows the lookups, not the input. Buffered entries come first,
    // then the delegate's entries in its own order. For example, keys [a, b] with only b buffered
    // return [b, a].
    List<String> toGet = new ArrayList<>();
    List<StorageEntry> result = new ArrayList<>();

    for (String key : keys) {
      StorageEntry entryInBuffer = buffer.get(key);

      if (entryInBuffer == null) {
        toGet.add(key);

        continue;
      }

      result.add(entryInBuffer);
    }

    if (!toGet.isEmpty()) {
      return delegate.get(toGet)
          .map(entries -> {
            // Every entry the delegate returns is buffered, including any it creates for keys that
            // had no stored value.
            entries.forEach(entry -> buffer.put(entry.getKey(), entry));

            result.addAll(entries);
            return result;
          });
    }

    // When every key is a buffer hit, or keys is empty, the result completes without calling the
    // delegate.
    return FutureImpl.of(result);
  }

  @Override
  public Future<List<StorageEntry>> getAll() {
    // getAll neither reads nor fills the buffer.
    return delegate.getAll();
  }

  @Override
  public Future<Void> set(Collection<StorageEntry> nodes) {
    for (StorageEntry node : nodes) {
      // The buffer is updated before the delegate's write settles, so it holds the new entries
      // even if that write then fails.
      buffer.put(node.getKey(), node);
    }

    return delegate.set(nodes);
  }

  @Override
  public Future<Void> remove(Collection<String> keys) {
    // Keys are dropped from the buffer first, so later gets go back to the delegate for them.
    keys.forEach(buffer::remove);

    return delegate.remove(keys);
  }

  @Override
  public Future<Void> clear() {
    buffer.clear();

    return delegate.clear();
  }

  @Override
  public HandlerRegistration addKeyValueStorageQuotaExceededEventHandler(
      KeyValueStorageQuotaExceededEvent.KeyValueStorageQuotaExceededEventHandler handler) {
    return delegate.addKeyValueStorageQuotaExceededEventHandler(handler);
  }

  @Override
  public HandlerRegistration addKeyValueStorageLoadedEventHandler(
      KeyValueStorageLoadedEvent.KeyValueStorageLoadedEventHandler handler) {
    return delegate.addKeyValueStorageLoadedEventHandler(handler);
  }

  @Override
  public boolean isReady() {
    return delegate.isReady();
  }
}
