/*
 * Base type for every request parameter object; as a native Object mapping it becomes a plain JS
 * object whose command field tells the extension what to do.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class Params {
    public String command;

    protected Params() {
    }

    /**
     * Use this for commands that need no other fields.
     */
    @JsOverlay
    public static Params create(String command) {
        Params params = new Params();
        params.command = command;
        return params;
    }
}
