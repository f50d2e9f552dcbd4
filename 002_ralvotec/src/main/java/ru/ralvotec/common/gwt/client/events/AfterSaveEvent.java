/*
 * Announces, through GWT's handler mechanism, that an item was saved. fire wraps the item in a new
 * event and passes it to the source's fireEvent, which calls dispatch for each handler registered
 * under TYPE. getItem returns whatever was passed in, null included.
 */
package ru.ralvotec.common.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

public class AfterSaveEvent<T> extends GwtEvent<AfterSaveEvent.AfterSaveEventHandler<T>> {
  public interface AfterSaveEventHandler<T> extends EventHandler {
    void onAfterSave(AfterSaveEvent<T> event);
  }

  public interface HasAfterSaveEventHandlers<T> extends HasHandlers {
    HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<T> handler);
  }

  private T item;

  public AfterSaveEvent(T item) {
    this.item = item;
  }

  public static final Type<AfterSaveEventHandler<?>> TYPE = new Type<AfterSaveEventHandler<?>>();

  public static <T> void fire(final HasAfterSaveEventHandlers<T> source, T item) {
    if(TYPE!=null) {
      final AfterSaveEvent<T> event = new AfterSaveEvent<T>(item);
      source.fireEvent(event);
    }
  }

  public T getItem() {
    return item;
  }

  @Override
  public Type<AfterSaveEventHandler<T>> getAssociatedType() {
    // Casting the wildcard TYPE raw gives every T one shared key, so the compiler does not check
    // that handler and event agree on T.
    return (Type) TYPE;
  }

  @Override
  protected void dispatch(final AfterSaveEventHandler<T> handler) {
    handler.onAfterSave(this);
  }

}
