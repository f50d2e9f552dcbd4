/*
 * JavaScript-callable handler for STOMP errors, given either a string or a frame.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface StompErrorCallback {
    void onError(StompError err);
}
