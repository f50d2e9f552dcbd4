/*
 * Builds parameters for the "scan" command, which carries no fields besides command.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class ScanParams extends Params {

    @JsOverlay
    public static final String COMMAND_NAME = "scan";

    protected ScanParams() {
    }

    /**
     * Sets command; the protected constructor still allows subclasses to add fields.
     */
    @JsOverlay
    public static ScanParams create() {
        ScanParams params = new ScanParams();
        params.command = COMMAND_NAME;
        return params;
    }
}
