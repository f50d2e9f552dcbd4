/*
 * Builds parameters for the "fssDecryptXml" command, made of a certificate serial number and the
 * data to process.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class FssDecryptXmlParams extends CryptoParams {

    @JsOverlay
    public static final String COMMAND_NAME = "fssDecryptXml";

    private FssDecryptXmlParams() {
    }

    /**
     * Fills all three fields and does not check for null or empty arguments.
     */
    @JsOverlay
    public static FssDecryptXmlParams create(String serialNumber, String data) {
        FssDecryptXmlParams params = new FssDecryptXmlParams();
        params.command = COMMAND_NAME;
        params.serialNumber = serialNumber;
        params.data = data;
        return params;
    }
}
