/*
 * View of the value handed to the STOMP error callback, which may be a plain string or a frame
 * object. The overlay methods test which form it has and cast it to that form.
 */
package ru.ralvotec.js.stomp;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;
import jsinterop.base.Js;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "?")
public interface StompError {
    
    @JsOverlay
    public default boolean isString() {
        return (Object) this instanceof String;
    }
    
    @JsOverlay
    public default boolean isFrame() {
        // A value counts as a frame when it has a body property, matching the body field of
        // StompFrame.
        return Js.asPropertyMap(this).has("body");
    }
    
    @JsOverlay
    public default StompFrame asFrame() {
        return Js.cast(this);
    }
    
    @JsOverlay
    public default String asString() {
        return Js.asString(this);
    }
    
}
