/*
 * Native binding to the global HTMLDocument that adds hasFocus and a generic createEvent, whose
 * result is typed as the event the caller expects.
 */
package ru.ralvotec.js.global;

import elemental2.dom.Event;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL)
public class HTMLDocument extends elemental2.dom.HTMLDocument {

    public native boolean hasFocus();
    
    public native <E extends Event> E createEvent(String eventInterface);
    
}
