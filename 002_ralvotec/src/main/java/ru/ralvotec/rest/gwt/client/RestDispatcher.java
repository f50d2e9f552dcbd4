package ru.ralvotec.rest.gwt.client;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Cookies;

import org.fusesource.restygwt.client.Method;
import org.fusesource.restygwt.client.dispatcher.DefaultDispatcher;

/**
 * Dispatcher that counts in-flight requests in RestStats and logs outgoing requests at debug
 * level.
 */
public class RestDispatcher extends DefaultDispatcher {

    /**
     * Decrements the active-request count exactly once per request, on either outcome, before
     * delegating to the original callback.
     */
    private static final class RequestCallbackWrapper implements RequestCallback {
        private final RequestCallback requestCallback;

        private RequestCallbackWrapper(RequestCallback requestCallback) {
            this.requestCallback = requestCallback;
        }

        @Override
        public void onResponseReceived(Request request, Response response) {
            RestStats.get().decrementActiveRequests();
            requestCallback.onResponseReceived(request, response);
        }

        @Override
        public void onError(Request request, Throwable exception) {
            RestStats.get().decrementActiveRequests();
            requestCallback.onError(request, exception);
        }
    }

    @Override
    public Request send(Method method, RequestBuilder builder) throws RequestException {
        // Incremented before the callback is wrapped; if super.send throws, no callback runs, so
        // the count is lowered again below, and decrement never goes below zero.
        RestStats.get().incrementActiveRequests();

        // GWT.isClient guards against logging when run outside the browser, e.g. in JVM tests.
        if (GWT.isClient() && Log.isDebugEnabled()) {
            Log.debug("Sending http request: " + builder.getHTTPMethod() + " " + builder.getUrl() + " ,timeout:"
                    + builder.getTimeoutMillis());
            String content = builder.getRequestData();
            if (content != null && content.length() > 0) {
                Log.debug(content);
            }
        }
        // Wrapping must happen before super.send, since the builder's callback is what receives
        // the response.
        builder.setCallback(new RequestCallbackWrapper(builder.getCallback()));
        // The server's CSRF check compares this header with the XSRF-TOKEN cookie; it is read per request, as a login
        // renews the cookie.
        String csrfToken = Cookies.getCookie("XSRF-TOKEN");
        if (csrfToken != null) {
            builder.setHeader("X-XSRF-TOKEN", csrfToken);
        }
        try {
            return super.send(method, builder);
        } catch (RequestException e) {
            RestStats.get().decrementActiveRequests();
            throw e;
        }
    }
}
