/*
 * Bridges a RestyGWT call whose body decodes to a Future<T> into a locally held FutureImpl<T>. On
 * success it completes that future with the unwrapped value, and on failure with the exception.
 * Each callback owns one FutureImpl, fixed at construction and exposed through getFuture.
 */
package ru.ralvotec.rest.gwt.client;

import com.allen_sauer.gwt.log.client.Log;

import org.fusesource.restygwt.client.Method;
import org.fusesource.restygwt.client.MethodCallback;

import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

public final class FutureMethodCallback<T> implements MethodCallback<Future<T>> {

    private final FutureImpl<T> future;

    public FutureMethodCallback(final FutureImpl<T> future) {
        this.future = future;
    }

    @Override
    public void onFailure(final Method method, final Throwable exception) {
        Log.debug("FutureMethodCallback.onFailure: BEFORE delegate to Future [" + method.builder.getUrl() + "]");
        // When RpcHandlers reports the response as handled, neither completion method is called,
        // so listeners on the future get no result at all.
        if (RpcHandlers.handleResponse(method.getRequest(), method.getResponse())) {
            return; // response already handled by RpcHandlers, future is left as is
        }
        future.completeWithFailure(exception);
        Log.debug("FutureMethodCallback.onFailure: AFTER delegate to Future [" + method.builder.getUrl() + "]");
    }

    @Override
    public void onSuccess(final Method method, final Future<T> response) {
        Log.debug("FutureMethodCallback.onSuccess: BEFORE delegate to Future [" + method.builder.getUrl() + "]");
        RpcHandlers.resetLastResponseState();
        // A null body completes the future with null rather than failing it.
        future.completeWithSuccess(response != null ? response.get() : null);
        Log.debug("FutureMethodCallback.onSuccess: AFTER delegate to Future [" + method.builder.getUrl() + "]");
    }

    public FutureImpl<T> getFuture() {
        return future;
    }

}
