/*
 * Adapts synchronous backends to the Future-based KeyValueStorage API. Each async method calls the
 * matching abstract Sync hook. It wraps the hook's return value, or any Throwable the hook throws,
 * in an already-completed future. open fires the loaded event right away, and isReady always
 * returns true.
 */
package ru.ralvotec.common.gwt.client.storage;

import java.util.Collection;
import java.util.List;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

abstract class BaseSyncKeyValueStorage extends BaseKeyValueStorage {

  @Override
  public Future<KeyValueStorage> open() {    
    // The event fires before the future is returned. A handler registered only after open() has
    // run will not see this event.
    fireEvent(new KeyValueStorageLoadedEvent());
    return FutureImpl.of(this);
  }
  
  @Override
  public Future<List<StorageEntry>> get(Collection<String> keys) {
    try {
      // Catching Throwable turns even Errors from the hook into failed futures instead of letting
      // them reach the caller.
      return FutureImpl.of(getSync(keys));
    } catch (Throwable t) {
      return FutureImpl.ofError(t);
    }
  }

  @Override
  public Future<List<StorageEntry>> getAll() {
    try {
      return FutureImpl.of(getAllSync());
    } catch (Throwable t) {
      return FutureImpl.ofError(t);
    }
  }

  @Override
  public Future<Void> set(Collection<StorageEntry> nodes) {
    try {
      setAllSync(nodes);
      // Writes have no value to return, so success is reported as an empty completed future.
      return FutureImpl.empty();
    } catch (Throwable t) {
      return FutureImpl.ofError(t);
    }
  }

  @Override
  public Future<Void> remove(Collection<String> keys) {
    try {
      removeSync(keys);
      return FutureImpl.empty();
    } catch (Throwable t) {
      return FutureImpl.ofError(t);
    }
  }

  @Override
  public Future<Void> clear() {
    try {
      clearSync();
      return FutureImpl.empty();
    } catch (Throwable t) {
      return FutureImpl.ofError(t);
    }
  }

  @Override
  public boolean isReady() {
    return true;
  }
  
  protected abstract List<StorageEntry> getSync(Collection<String> key);

  protected abstract List<StorageEntry> getAllSync();

  protected abstract void setAllSync(Collection<StorageEntry> nodes);

  protected abstract void removeSync(Collection<String> keys);

  protected abstract void clearSync();
}
