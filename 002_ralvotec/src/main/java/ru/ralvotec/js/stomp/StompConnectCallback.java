/*
 * JavaScript-callable callback with no arguments, passed to connect and run once the connection
 * succeeds.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface StompConnectCallback {
    void onConnect();
}
