/*
 * Adapters that turn a plain function, or a call on a FutureRestService, into a GXT RpcProxy that
 * loads a list for a given load config.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.client.loader.RpcProxy;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.gwt.client.FutureRestService;

public final class DataProxies {

    private DataProxies() {}

    public static <C, D> RpcProxy<C, List<D>> rpc(Function<C, List<D>> function) {
        RpcProxy<C, List<D>> proxy = new RpcProxy<C, List<D>>() {

            @Override
            public void load(C loadConfig, AsyncCallback<List<D>> callback) {
                List<D> result;
                // Exceptions from the function go to onFailure; onSuccess is called outside the
                // try, so an exception thrown by the callback itself propagates instead of being
                // reported as a load failure.
                try {
                    result = function.apply(loadConfig);
                } catch (Throwable t) {
                    callback.onFailure(t);
                    return;
                }
                callback.onSuccess(result);
            }

        };
        return proxy;
    }
    
    public static <C, D, S extends FutureRestService> RpcProxy<C, List<D>> rpc(S s, BiFunction<S, C, Future<List<D>>> function) {
        RpcProxy<C, List<D>> proxy = new RpcProxy<C, List<D>>() {

            @Override
            public void load(C loadConfig, AsyncCallback<List<D>> callback) {
                // Calls the service method with the load config and hands the callback to the
                // returned Future's delegate; an exception from function.apply propagates out of
                // load.
                function.apply(s, loadConfig).delegate(callback);
            }

        };
        return proxy;
    }
}
