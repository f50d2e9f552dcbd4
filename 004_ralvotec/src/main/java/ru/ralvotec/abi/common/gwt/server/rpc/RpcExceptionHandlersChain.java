/*
 * Runs a list of exception handlers in order, feeding each accepting handler the output of the
 * previous one; a null list returns the throwable unchanged.
 */
package ru.ralvotec.abi.common.gwt.server.rpc;

import java.util.List;

public class RpcExceptionHandlersChain {

    private List<RpcExceptionHandler> handlers;

    public RpcExceptionHandlersChain(List<RpcExceptionHandler> handlers) {
        this.handlers = handlers;
    }

    public Throwable handle(Throwable t) {
        if (handlers == null) {
            return t;
        }

        Throwable result = t;
        for (RpcExceptionHandler handler : handlers) {
            // Acceptance is tested against the original throwable, not against what earlier
            // handlers returned.
            if (handler.accept(t)) {
                result = handler.handle(result);
            }
        }

        return result;
    }
}
