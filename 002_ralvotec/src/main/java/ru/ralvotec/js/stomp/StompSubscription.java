/*
 * Native view of the subscription returned by subscribe. It carries the subscription id and offers
 * unsubscribe with or without headers.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public abstract class StompSubscription {
    
    public String id;
    
    public native void unsubscribe();
    public native void unsubscribe(Object headers);
    
    
    
}
