/*
 * Native view of the client's heartbeat settings object, holding its incoming and outgoing values.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public abstract class StompClientHeartbeat {

    public int incoming;
    public int outgoing;
    
    
    
}
