/*
 * Asks handlers, before an item is added, whether the add may go on. fire wraps the item and
 * passes the event to the source's fireEvent, which dispatches it to each onBeforeAdd handler. It
 * then reads the shared cancel flag, so any handler can veto by calling setCancelled(true).
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class BeforeAddEvent<T> extends GwtEvent<BeforeAddEvent.BeforeAddEventHandler<T>> implements CancellableEvent {
  public interface BeforeAddEventHandler<T> extends EventHandler {
    void onBeforeAdd(final BeforeAddEvent<T> event);
  }

  public interface HasBeforeAddEventHandlers<T> extends HasHandlers {
    HandlerRegistration addBeforeAddHandler(BeforeAddEvent.BeforeAddEventHandler<T> handler);
  }

  private T item;
  /**
   * Starts false, so fire returns true when there are no handlers or none veto. All handlers see
   * the same flag, so a later handler can reset it to false.
   */
  private boolean cancel;

  public BeforeAddEvent(T item) {
    this.item = item;
  }

  public static final Type<BeforeAddEventHandler<?>> TYPE = new Type<BeforeAddEventHandler<?>>();

  public static <T> boolean fire(final HasBeforeAddEventHandlers<T> source, T item) {
    final BeforeAddEvent<T> event = new BeforeAddEvent<T>(item);
    source.fireEvent(event);
    // Negated so that true means the add may proceed.
    return !event.isCancelled();
  }

  public T getItem() {
    return item;
  }

  @Override
  public Type<BeforeAddEventHandler<T>> getAssociatedType() {
    return (Type) TYPE;
  }

  @Override
  protected void dispatch(final BeforeAddEventHandler<T> handler) {
    handler.onBeforeAdd(this);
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
