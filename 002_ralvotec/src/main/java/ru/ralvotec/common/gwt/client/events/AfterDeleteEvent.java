/*
 * Announces, through GWT's handler mechanism, that an item was deleted. fire builds an event
 * around the item and hands it to the source's fireEvent, which calls dispatch for every handler
 * registered under TYPE, and dispatch forwards the event to onAfterDelete.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class AfterDeleteEvent<T> extends GwtEvent<AfterDeleteEvent.AfterDeleteHandler<T>> {
  public interface AfterDeleteHandler<T> extends EventHandler {
    void onAfterDelete(final AfterDeleteEvent<T> event);
  }

  public interface HasAfterDeleteHandlers<T> extends HasHandlers {
    HandlerRegistration addAfterDeleteHandler(AfterDeleteEvent.AfterDeleteHandler<T> handler);
  }

  private T item;

  public AfterDeleteEvent(T item) {
    this.item = item;
  }

  public static final Type<AfterDeleteHandler<?>> TYPE = new Type<AfterDeleteHandler<?>>();

  public static <T> void fire(final HasAfterDeleteHandlers<T> source, T item) {
    final AfterDeleteEvent<T> event = new AfterDeleteEvent<T>(item);
    source.fireEvent(event);
  }

  public T getItem() {
    return item;
  }

  @Override
  public Type<AfterDeleteHandler<T>> getAssociatedType() {
    // One wildcard TYPE is cast raw so that handlers for any T register and fire under the same
    // key.
    return (Type) TYPE;
  }

  @Override
  protected void dispatch(final AfterDeleteHandler<T> handler) {
    handler.onAfterDelete(this);
  }

}
