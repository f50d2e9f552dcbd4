/*
 * Lets handlers veto a pending save. fire wraps the item, sends the event through the source's
 * fireEvent so dispatch reaches each onBeforeSave handler, and then returns true only if the
 * shared cancel flag is still false.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class BeforeSaveEvent<T> extends GwtEvent<BeforeSaveEvent.BeforeSaveEventHandler<T>> implements CancellableEvent {
  public interface BeforeSaveEventHandler<T> extends EventHandler {
    void onBeforeSave(final BeforeSaveEvent<T> event);
  }

  public interface HasBeforeSaveEventHandlers<T> extends HasHandlers {
    HandlerRegistration addBeforeSaveHandler(BeforeSaveEvent.BeforeSaveEventHandler<T> handler);
  }

  private T item;
  /**
   * Shared by all handlers of one firing; any handler may set it or clear it again before fire
   * reads it.
   */
  private boolean cancel;

  public BeforeSaveEvent(T item) {
    this.item = item;
  }

  public static final Type<BeforeSaveEventHandler<?>> TYPE = new Type<BeforeSaveEventHandler<?>>();

  public static <T> boolean fire(final HasBeforeSaveEventHandlers<T> source, T item) {
    final BeforeSaveEvent<T> event = new BeforeSaveEvent<T>(item);
    source.fireEvent(event);
    // With no handlers registered, the flag stays at its default of false and fire returns true.
    return !event.isCancelled();
  }

  public T getItem() {
    return item;
  }

  @Override
  public Type<BeforeSaveEventHandler<T>> getAssociatedType() {
    return (Type) TYPE;
  }

  @Override
  protected void dispatch(final BeforeSaveEventHandler<T> handler) {
    handler.onBeforeSave(this);
  }

  @Override
  public boolean isCancelled() {
    return cancel;
  }

  @Override
  public void setCancelled(boolean cancelled) {
    this.cancel = cancelled;
  }

}
