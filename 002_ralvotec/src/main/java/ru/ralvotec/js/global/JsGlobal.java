/*
 * Native binding to the global window object, exposing its document and the btoa and atob Base64
 * encode and decode functions.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "window")
public class JsGlobal {

    public static HTMLDocument document;

    public static native String btoa(String text);
    public static native String atob(String text);
}
