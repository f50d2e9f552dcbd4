/*
 * Carries a loaded detail view through the GWT event bus: the constructor stores the payload,
 * getDetalization returns it, and dispatch hands the event to a handler's onDetailLoaded. All
 * instances, whatever their type argument, share the one static TYPE key, so a handler registered
 * under it receives these events for every T.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.HasObjType;

public class DetailLoadedEvent<T extends SelectableView.IsSelectableView & HasObjType>
    extends GwtEvent<DetailLoadedEvent.DetailLoadedEventHandler<T>> {

  public static final GwtEvent.Type<DetailLoadedEventHandler<?>> TYPE =
      new GwtEvent.Type<DetailLoadedEventHandler<?>>();

  private T detalization;

  public DetailLoadedEvent(T detalization) {
    this.detalization = detalization;
  }

  @Override
  protected void dispatch(DetailLoadedEventHandler<T> handler) {
    handler.onDetailLoaded(this);
  }

  public T getDetalization() {
    return detalization;
  }

  @Override
  public GwtEvent.Type<DetailLoadedEventHandler<T>> getAssociatedType() {
    // TYPE is declared with a wildcard so one key can serve every T; the raw cast lets it be
    // returned as the typed key that this signature requires.
    return (GwtEvent.Type) TYPE;
  }

  public static interface HasDetailLoadedEventHandler<T extends SelectableView.IsSelectableView & HasObjType> {
    public HandlerRegistration addDetailLoadedEventHandler(DetailLoadedEventHandler<T> handler);
  }

  public static interface DetailLoadedEventHandler<T extends SelectableView.IsSelectableView & HasObjType>
      extends EventHandler {

    void onDetailLoaded(DetailLoadedEvent<T> event);

  }
}
