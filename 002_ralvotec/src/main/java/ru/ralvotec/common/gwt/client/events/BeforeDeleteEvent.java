/*
 * Lets handlers veto a pending delete. fire wraps the item in a new event and sends it through the
 * source's fireEvent, so dispatch reaches each onBeforeDelete handler. Afterwards it returns the
 * negated cancel flag, so a true result means no handler left the event cancelled.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class BeforeDeleteEvent<T> extends GwtEvent<BeforeDeleteEvent.BeforeDeleteEventHandler<T>> implements CancellableEvent {
  public interface BeforeDeleteEventHandler<T> extends EventHandler {
    void onBeforeDelete(final BeforeDeleteEvent<T> event);
  }

  public interface HasBeforeDeleteEventHandlers<T> extends HasHandlers {
    HandlerRegistration addBeforeDeleteHandler(BeforeDeleteEvent.BeforeDeleteEventHandler<T> handler);
  }

  private T item;
  /**
   * Defaults to false. Every handler sees and may change the same flag, so the value left by the
   * last handler to touch it decides the result.
   */
  private boolean cancel;

  public BeforeDeleteEvent(T item) {
    this.item = item;
  }

  public static final Type<BeforeDeleteEventHandler<?>> TYPE = new Type<BeforeDeleteEventHandler<?>>();

  public static <T> boolean fire(final HasBeforeDeleteEventHandlers<T> source, T item) {
    final BeforeDeleteEvent<T> event = new BeforeDeleteEvent<T>(item);
    source.fireEvent(event);
    // Example: with two handlers, where the first calls setCancelled(true) and the second does
    // nothing, isCancelled is true and fire returns false.
    return !event.isCancelled();
  }

  public T getItem() {
    return item;
  }

  @Override
  public Type<BeforeDeleteEventHandler<T>> getAssociatedType() {
    return (Type) TYPE;
  }

  @Override
  protected void dispatch(final BeforeDeleteEventHandler<T> handler) {
    handler.onBeforeDelete(this);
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
