/*
 * GWT RPC proxy that hooks each call into the shared rpc bus, the active-request counter and
 * session-state handling. doInvoke counts the request and fires BeforeRpcInvokeEvent before
 * sending. doCreateRequestCallback wraps GWT's own callback, so that every response or error first
 * decrements the counter and passes through RpcHandlers. Every request also carries the
 * check-request-status header set by the internal request builder.
 */
package ru.ralvotec.common.gwt.client.rpc;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;
import com.google.gwt.user.client.rpc.impl.RemoteServiceProxy;
import com.google.gwt.user.client.rpc.impl.RequestCallbackAdapter;
import com.google.gwt.user.client.rpc.impl.RpcStatsContext;
import com.google.gwt.user.client.rpc.impl.Serializer;

import ru.ralvotec.common.gwt.client.rpc.events.BeforeRpcInvokeEvent;
import ru.ralvotec.common.gwt.client.rpc.events.RpcResponseRecievedEvent;

/**
 * RpcServiceProxy.
 * 
 */
public class RpcServiceProxy extends RemoteServiceProxy
{
    /**
     * Sits between the HTTP response and GWT's callback, which decodes the payload and calls the
     * AsyncCallback; returning early means the AsyncCallback is never called.
     */
    private final static class RequestCallbackWrapper implements RequestCallback
    {
        private final RequestCallback requestCallback;
        private final RpcStatsContext statsContext;
        private final String methodName;
        private final AsyncCallback<?> callback;

        private RequestCallbackWrapper(RequestCallback requestCallback, RpcStatsContext statsContext, String methodName, AsyncCallback<?> callback)
        {
            this.requestCallback = requestCallback;
            this.statsContext = statsContext;
            this.methodName = methodName;
            this.callback = callback;
        }

        @Override
        public void onResponseReceived(Request request, Response response)
        {
            // Decrementing first keeps the counter matched with doInvoke's increment even when the
            // response is swallowed below.
            RpcStats.get().decrementActiveRequests();
            
            // Fired for every response, including those that handleResponse then takes over.
            RpcHandlers.fireEvent(new RpcResponseRecievedEvent(methodName, request, response, callback));
            
            // A session-level failure stops here: its event is fired through
            // HttpSessionStateContext and the call's callback gets nothing.
            if (RpcHandlers.handleResponse(request, response))
                return;
            
            if (statsContext.isStatsAvailable())
            {
                // Metrics from the X-Metrics header go into GWT's stats system only when stats
                // collection is on.
                MetricsProcessor.process(methodName, response, statsContext);
            }
            
            if (HttpSessionStateContext.isSessionDead())
                return;
            
            requestCallback.onResponseReceived(request, response);
        }

        @Override
        public void onError(Request request, Throwable exception)
        {
            RpcStats.get().decrementActiveRequests();
            
            // While the session is marked failed, transport errors are dropped rather than
            // reported to the caller.
            if (HttpSessionStateContext.isSessionDead())
                return;
            
            requestCallback.onError(request, exception);
        }
    }
    

    /**
     * Adds the check-request-status header with value 1 after the base builder has set its own
     * headers.
     */
    private final static class RpcRequestBuilderInternal extends RpcRequestBuilder
    {
        @Override
        protected void doFinish(RequestBuilder rb)
        {
            super.doFinish(rb);
            
            rb.setHeader(HEADER_GWT_SSK_CHECK_REQUEST_STATUS, "1");
        }
    }

    /** Check request status header name. */
    public static final String HEADER_GWT_SSK_CHECK_REQUEST_STATUS = "X-SSK-GWT-CheckRequestStatus";
    
    public RpcServiceProxy(String moduleBaseURL, String remoteServiceURL, String serializationPolicyName, Serializer serializer)
    {
        super(moduleBaseURL, remoteServiceURL, serializationPolicyName, serializer);
        
        // Replaces the default builder so that every call from this proxy gets the header.
        setRpcRequestBuilder(new RpcRequestBuilderInternal());
    }

    @Override
    protected <T> RequestCallback doCreateRequestCallback(RequestCallbackAdapter.ResponseReader responseReader, String methodName, RpcStatsContext statsContext, AsyncCallback<T> callback)
    {
        RequestCallback requestCallback = super.doCreateRequestCallback(responseReader, methodName, statsContext, callback);
        
        return new RequestCallbackWrapper(requestCallback, statsContext, methodName, callback);
    }

    @Override
    protected <T> Request doInvoke(RequestCallbackAdapter.ResponseReader responseReader, String methodName, RpcStatsContext statsContext, String requestData, AsyncCallback<T> callback)
    {
        // Counted before the event, so handlers see the new request already included in RpcStats.
        RpcStats.get().incrementActiveRequests();
        
        RpcHandlers.fireEvent(new BeforeRpcInvokeEvent(this,methodName, requestData, callback));
        
        return super.doInvoke(responseReader, methodName, statsContext, requestData, callback);
    }
}
