/*
 * Builds parameters for the "version" command, which carries only the command field.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class VersionRequestParams extends Params {
    @JsOverlay
    public static final String COMMAND_NAME = "version";

    private VersionRequestParams() {
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and command is
     * always set.
     */
    @JsOverlay
    public static VersionRequestParams create() {
        VersionRequestParams params = new VersionRequestParams();
        params.command = COMMAND_NAME;

        return params;
    }
}
