/*
 * Announces, through GWT's handler mechanism, that an item was added. fire wraps the item in a new
 * event and passes it to the source's fireEvent, which calls dispatch for each handler registered
 * under TYPE, and dispatch forwards the event to onAfterAdd.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class AfterAddEvent<T> extends GwtEvent<AfterAddEvent.AfterAddEventHandler<T>> {
  public interface AfterAddEventHandler<T> extends EventHandler {
    void onAfterAdd(AfterAddEvent<T> event);
  }

  public interface HasAfterAddEventHandlers<T> extends HasHandlers {
    HandlerRegistration addAfterAddHandler(AfterAddEvent.AfterAddEventHandler<T> handler);
  }

  private T item;

  public AfterAddEvent(T item) {
    this.item = item;
  }

  public static final Type<AfterAddEventHandler<?>> TYPE = new Type<AfterAddEventHandler<?>>();

  public static <T> void fire(final HasAfterAddEventHandlers<T> source, T item) {
    final AfterAddEvent<T> event = new AfterAddEvent<T>(item);
    source.fireEvent(event);
  }

  public T getItem() {
    return item;
  }

  @Override
  public Type<AfterAddEventHandler<T>> getAssociatedType() {
    // The raw cast lets one wildcard TYPE stand for every T, so all item types share a single
    // registration key.
    return (Type) TYPE;
  }

  @Override
  protected void dispatch(final AfterAddEventHandler<T> handler) {
    handler.onAfterAdd(this);
  }

}
