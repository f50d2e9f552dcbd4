/*
 * Contract for a handler that decides whether it accepts a throwable and maps it to a replacement.
 */
package ru.ralvotec.abi.common.gwt.server.rpc;

public interface RpcExceptionHandler {
    Throwable handle(Throwable t);

    boolean accept(Throwable t);
}
