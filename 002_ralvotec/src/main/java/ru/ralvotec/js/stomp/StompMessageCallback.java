/*
 * JavaScript-callable handler called with each frame received on a subscription.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsFunction;

@JsFunction
@FunctionalInterface
public interface StompMessageCallback {
    void onRecieved(StompFrame result);
}
