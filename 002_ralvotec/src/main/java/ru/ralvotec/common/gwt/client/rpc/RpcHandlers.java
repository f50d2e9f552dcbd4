/*
 * Static entry point for the rpc event bus and for classifying responses. All handlers go into one
 * HandlerManager held by a single private instance. The proxy fires BeforeRpcInvoke and
 * RpcResponseRecieved events there, and HttpSessionStateContext fires the server-unavailable,
 * session-invalid and unauthenticated events. handleResponse maps a response's status to one of
 * those states, or resets the state for any other response.
 */
package ru.ralvotec.common.gwt.client.rpc;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;

import ru.ralvotec.common.gwt.client.rpc.events.BeforeRpcInvokeEvent;
import ru.ralvotec.common.gwt.client.rpc.events.RpcResponseRecievedEvent;
import ru.ralvotec.common.gwt.client.rpc.events.ServerUnavailableEvent;
import ru.ralvotec.common.gwt.client.rpc.events.SessionInvalidEvent;
import ru.ralvotec.common.gwt.client.rpc.events.UnauthenticatedRequestEvent;

/** RPC control. */
public final class RpcHandlers
{
    private static final RpcHandlers impl = new RpcHandlers();
    
    /**
     * Events fired through here are given this instance as their source.
     */
    private HandlerManager handlerManager = new HandlerManager(this);
    
    private RpcHandlers()
    {
        super();
    }
    
    /**
     * @param handler the handler
     */
    public static HandlerRegistration addServerUnavailableHandler(ServerUnavailableEvent.ServerUnavailableHandler handler)
    {
        return impl.handlerManager.addHandler(ServerUnavailableEvent.TYPE, handler);
    }

    /**
     * @param handler the handler
     */
    public static HandlerRegistration addSessionInvalidHandler(SessionInvalidEvent.SessionInvalidHandler handler)
    {
        return impl.handlerManager.addHandler(SessionInvalidEvent.TYPE, handler);
    }

    /**
     * @param handler the handler
     */
    public static HandlerRegistration addUnathenticatedRequestHandler(UnauthenticatedRequestEvent.UnauthenticatedRequestHandler handler)
    {
        return impl.handlerManager.addHandler(UnauthenticatedRequestEvent.TYPE, handler);
    }
    
    /**
     * @param handler the handler
     */
    public static HandlerRegistration addBeforeRpcInvokeHandler(BeforeRpcInvokeEvent.BeforeRpcInvokeHandler handler)
    {
        return impl.handlerManager.addHandler(BeforeRpcInvokeEvent.TYPE, handler);
    }
    
    /**
     * @param handler the handler
     */
    public static HandlerRegistration addRpcResponseRecievedHandler(RpcResponseRecievedEvent.RpcResponseRecievedEventHandler handler)
    {
        return impl.handlerManager.addHandler(RpcResponseRecievedEvent.TYPE, handler);
    }
    
    static void fireEvent(GwtEvent<?> event)
    {
        impl.handlerManager.fireEvent(event);
    }

    /**
     * Returns true when the response was taken as a session-level failure, in which case the proxy
     * does not pass it on to the call's callback.
     */
    public static boolean handleResponse(Request request, Response result)
    {
        // Status 0 means no HTTP response arrived, as when the server can't be reached.
        if(result.getStatusCode() == 0)
        {
            HttpSessionStateContext.serverUnavailable(request, result);
            return true;
        }
        
        // Both the code and the exact status text must match; a 412 or 401 with other text falls
        // through and resets the state.
        if (412 == result.getStatusCode() && "Session is invalid".equals(result.getStatusText()))
        {
            HttpSessionStateContext.sessionInvalid();
            return true;
        }
        
        if (401 == result.getStatusCode() && "InsufficientAuthenticationException".equals(result.getStatusText()))
        {
            HttpSessionStateContext.unauthenticatedRequest();
            return true;
        }
            
        // Any other response, e.g. 200 or 500, clears the state so that the next failure fires its
        // event again.
        HttpSessionStateContext.reset();
        return false;
    }

    public static void resetLastResponseState()
    {
        HttpSessionStateContext.reset();
    }
}
