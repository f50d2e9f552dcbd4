/*
 * Native binding to the global Stomp object. Its client factory builds a StompClient for a
 * WebSocket URL and a list of protocols.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL)
public abstract class Stomp {

    public native static StompClient client(String webSocketURL, String[] protocols);    
    
}
