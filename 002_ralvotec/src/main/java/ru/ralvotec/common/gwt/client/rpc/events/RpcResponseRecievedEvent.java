/*
 * Pairs the raw HTTP Request and Response of an RPC exchange with its method name and callback, so
 * handlers can inspect the reply. It follows the same TYPE and dispatch pattern as the other RPC
 * events. The fields are not final, but no setters exist, so the values stay as the constructor
 * set them.
 */
package ru.ralvotec.common.gwt.client.rpc.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class RpcResponseRecievedEvent extends GwtEvent<RpcResponseRecievedEvent.RpcResponseRecievedEventHandler> {

  public interface HasRpcResponseRecievedEventHandlers {

    HandlerRegistration addRpcResponseRecievedEventHandler(final RpcResponseRecievedEventHandler handler);
  }

  public interface RpcResponseRecievedEventHandler extends EventHandler {

    void onRpcResponseRecievedEvent(RpcResponseRecievedEvent event);
  }

  /**
   * This key is shared by every instance. Handlers registered under it get all response events,
   * whatever method produced them.
   */
  public static final Type<RpcResponseRecievedEventHandler> TYPE = new Type<>();
  private String methodName;
  private Request request;
  private Response response;

  /**
   * The callback is typed with a wildcard, so it can belong to any RPC result type.
   */
  private AsyncCallback<?> callback;

  public RpcResponseRecievedEvent(String methodName, Request request, Response response, AsyncCallback<?> callback) {
    this.methodName = methodName;
    this.request = request;
    this.response = response;
    this.callback = callback;
  }

  @Override
  public Type<RpcResponseRecievedEventHandler> getAssociatedType() {
    return TYPE;
  }

  public String getMethodName() {
    return methodName;
  }

  public Request getRequest() {
    return request;
  }

  public Response getResponse() {
    return response;
  }

  public AsyncCallback<?> getCallback() {
    return callback;
  }

  /**
   * The event bus invokes this once for each registered handler, passing this same event object.
   */
  @Override
  protected void dispatch(final RpcResponseRecievedEventHandler handler) {
    handler.onRpcResponseRecievedEvent(this);
  }
}
