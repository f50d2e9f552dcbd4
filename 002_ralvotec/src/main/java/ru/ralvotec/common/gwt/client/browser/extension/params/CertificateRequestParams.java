/*
 * Builds parameters for the "certList" command. The object carries only the command field.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class CertificateRequestParams extends Params {

    @JsOverlay
    public static final String COMMAND_NAME = "certList";

    private CertificateRequestParams() {
    }

    /**
     * The constructor is private, so creating objects here is the only way, and command is always
     * set.
     */
    @JsOverlay
    public static CertificateRequestParams create() {
        CertificateRequestParams params = new CertificateRequestParams();
        params.command = COMMAND_NAME;
        return params;
    }
}
