/*
 * Tracks one shared session state for all rpc calls and fires the matching event only for the
 * first failure in a row. Zero means healthy, while -1, -2 and -3 record server unavailable,
 * session invalid and unauthenticated. While the state is negative, further failures are ignored,
 * so handlers see a single event until reset sets the state back to zero.
 */
package ru.ralvotec.common.gwt.client.rpc;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;

import ru.ralvotec.common.gwt.client.rpc.events.ServerUnavailableEvent;
import ru.ralvotec.common.gwt.client.rpc.events.SessionInvalidEvent;
import ru.ralvotec.common.gwt.client.rpc.events.UnauthenticatedRequestEvent;

/** Stores session state derived from the last rpc response. */
class HttpSessionStateContext
{
    private static int sessionState = 0;
    
    static void serverUnavailable(Request request, Response result)
    {
        if (sessionState < 0)
            return;
        
        RpcHandlers.fireEvent(new ServerUnavailableEvent(request, result)); 
        sessionState = -1;
    }

    static void sessionInvalid()
    {
        if (sessionState < 0)
            return;
        
        RpcHandlers.fireEvent(new SessionInvalidEvent()); 
        sessionState = -2;
    }

    static void unauthenticatedRequest()
    {
        if (sessionState < 0)
            return;
        
        RpcHandlers.fireEvent(new UnauthenticatedRequestEvent()); 
        sessionState = -3;
    }
    
    static void reset()
    {
        sessionState = 0;
    }

    static boolean isSessionDead()
    {
        return sessionState < 0;
    }

}
