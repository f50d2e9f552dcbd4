/*
 * Holds the HTTP Request and Response of an exchange as a GWT event. Handlers registered under
 * TYPE receive it through onEvent and can read both objects to see what came back.
 */
package ru.ralvotec.common.gwt.client.rpc.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;

public class ServerUnavailableEvent extends GwtEvent<ServerUnavailableEvent.ServerUnavailableHandler> {

  public interface ServerUnavailableHandler extends EventHandler {

    void onEvent(ServerUnavailableEvent event);
  }

  /**
   * This is built as a raw Type, but it is one shared key for every instance, just like the
   * parameterized form.
   */
  public static final Type<ServerUnavailableHandler> TYPE = new GwtEvent.Type();

  private Request request;
  private Response response;

  public ServerUnavailableEvent(Request request, Response response) {
    this.request = request;
    this.response = response;
  }

  @Override
  protected void dispatch(ServerUnavailableHandler handler) {
    handler.onEvent(this);
  }

  @Override
  public Type<ServerUnavailableHandler> getAssociatedType() {
    return TYPE;
  }

  public Request getRequest() {
    return request;
  }

  public Response getResponse() {
    return response;
  }
}
