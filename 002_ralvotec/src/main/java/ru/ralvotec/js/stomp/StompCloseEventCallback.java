/*
 * JavaScript-callable callback with no arguments, passed to connect and run when the connection
 * closes.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface StompCloseEventCallback {
    void onClose();
}
