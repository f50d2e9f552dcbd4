/*
 * This event has no fields and signals only by its type. Every handler registered under TYPE
 * receives it through onEvent.
 */
package ru.ralvotec.common.gwt.client.rpc.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class SessionInvalidEvent extends GwtEvent<SessionInvalidEvent.SessionInvalidHandler> {

  public interface SessionInvalidHandler extends EventHandler {

    void onEvent(SessionInvalidEvent unauthenticatedRequestEvent);
  }
  
  /**
   * A shared static key. All handlers for this event register under it.
   */
  public static final Type<SessionInvalidHandler> TYPE = new Type<>();

  @Override
  public Type<SessionInvalidHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(SessionInvalidHandler handler) {
    handler.onEvent(this);
  }
  
}
