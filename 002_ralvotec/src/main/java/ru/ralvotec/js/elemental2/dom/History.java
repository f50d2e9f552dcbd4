/*
 * Native binding to the browser's global History object, exposing its length and its back, forward
 * and go navigation calls.
 */
package ru.ralvotec.js.elemental2.dom;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL)
public class History extends elemental2.dom.History {

    public int length;
    
    public native void back();
    public native void forward();
    public native void go(int delta);
    
}
