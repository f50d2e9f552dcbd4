/*
 * Native binding to the static focus function of the Window type in the ssk namespace.
 */
package ru.ralvotec.js.global.ssk;

import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = "ssk", name = "Window")
public abstract class JsWindow {

    public final static native void focus();

}
