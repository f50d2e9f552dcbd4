/*
 * Carries the details of one RPC call (the proxy object, method name, request text and result
 * callback) as a GWT event. Handlers register under the shared TYPE key, and the event bus calls
 * dispatch, which passes the event to each handler's onBeforeRpcInvoke.
 */
package ru.ralvotec.common.gwt.client.rpc.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.common.gwt.client.rpc.RpcServiceProxy;

public class BeforeRpcInvokeEvent extends GwtEvent<BeforeRpcInvokeEvent.BeforeRpcInvokeHandler> {

  public interface BeforeRpcInvokeHandler extends EventHandler {

    void onBeforeRpcInvoke(BeforeRpcInvokeEvent event);
  }

  /**
   * A single static key shared by all instances. A handler added under it receives every event of
   * this class, whichever proxy raised it.
   */
  public static final Type<BeforeRpcInvokeEvent.BeforeRpcInvokeHandler> TYPE = new Type<>();

  private final RpcServiceProxy rpcServiceProxy;
  private final String methodName;
  private final String requestData;
  /**
   * The wildcard type lets one event class carry callbacks for any result type. Handlers can read
   * the callback but have no typed access to its result.
   */
  private final AsyncCallback<?> callback;

  public BeforeRpcInvokeEvent(RpcServiceProxy rpcServiceProxy, String methodName, String requestData, AsyncCallback<?> callback) {
    this.rpcServiceProxy = rpcServiceProxy;
    this.methodName = methodName;
    this.requestData = requestData;
    this.callback = callback;
  }

  public Type<BeforeRpcInvokeEvent.BeforeRpcInvokeHandler> getAssociatedType() {
    return TYPE;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getRequestData() {
    return requestData;
  }

  public AsyncCallback<?> getCallback() {
    return callback;
  }

  public RpcServiceProxy getRpcServiceProxy() {
    return rpcServiceProxy;
  }

  /**
   * Called by the event bus once for each handler registered under TYPE.
   */
  protected void dispatch(BeforeRpcInvokeHandler handler) {
    handler.onBeforeRpcInvoke(this);
  }

  /**
   * Implemented by sources that accept these handlers. Removing the returned registration detaches
   * the handler.
   */
  public interface HasBeforeRpcInvokeHandlers {

    HandlerRegistration addBeforeRpcInvokeHandler(BeforeRpcInvokeHandler handler);
  }
}
