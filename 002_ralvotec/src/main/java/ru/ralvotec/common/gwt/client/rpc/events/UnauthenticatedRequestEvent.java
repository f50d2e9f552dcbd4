/*
 * This event has no fields, so its meaning lies entirely in its type. Each handler registered
 * under TYPE gets it through onEvent.
 */
package ru.ralvotec.common.gwt.client.rpc.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class UnauthenticatedRequestEvent extends GwtEvent<UnauthenticatedRequestEvent.UnauthenticatedRequestHandler> {

  public interface UnauthenticatedRequestHandler extends EventHandler {

    void onEvent(UnauthenticatedRequestEvent unauthenticatedRequestEvent);
  }
  
  /**
   * A single key shared by all instances. Handlers are added and dispatched under it.
   */
  public static final Type<UnauthenticatedRequestHandler> TYPE = new Type<>();

  @Override
  public Type<UnauthenticatedRequestHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(UnauthenticatedRequestHandler handler) {
    handler.onEvent(this);
  }
  
}
