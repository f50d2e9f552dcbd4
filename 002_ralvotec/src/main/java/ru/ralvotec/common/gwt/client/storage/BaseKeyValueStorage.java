/*
 * A shared base for KeyValueStorage implementations. It owns a lazily created HandlerManager that
 * holds the quota-exceeded and loaded handlers, and lets subclasses fire events through it. Unless
 * overridden, shutdown returns an already-empty future.
 */
package ru.ralvotec.common.gwt.client.storage;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

abstract class BaseKeyValueStorage implements KeyValueStorage {

  /**
   * Created on first use by getHandlerManager, with this storage as the event source.
   */
  private HandlerManager handlerManager;

  @Override
  public HandlerRegistration addKeyValueStorageQuotaExceededEventHandler(
      KeyValueStorageQuotaExceededEvent.KeyValueStorageQuotaExceededEventHandler handler) {
    return getHandlerManager().addHandler(KeyValueStorageQuotaExceededEvent.TYPE, handler);
  }

  @Override
  public HandlerRegistration addKeyValueStorageLoadedEventHandler(
      KeyValueStorageLoadedEvent.KeyValueStorageLoadedEventHandler handler) {
    return getHandlerManager().addHandler(KeyValueStorageLoadedEvent.TYPE, handler);
  }

  @Override
  public Future<Void> shutdown() {
    return FutureImpl.empty();
  }

  protected final void fireEvent(GwtEvent<?> event) {
    getHandlerManager().fireEvent(event);
  }

  /**
   * Subclasses call this when a write hits the storage quota. Handlers then receive an event that
   * references this storage.
   */
  protected void handleQuotaExceededError() {
    fireEvent(new KeyValueStorageQuotaExceededEvent(this));
  }

  /**
   * Creating the manager lazily means a storage that never gets a handler or fires an event never
   * allocates one.
   */
  private HandlerManager getHandlerManager() {
    if (handlerManager == null) {
      handlerManager = new HandlerManager(this);
    }

    return handlerManager;
  }
}
