/*
 * Builds parameters for the "fssEncryptXml" command. It adds fssCert to the serial number and data
 * carried by CryptoParams.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class FssEncryptXmlParams extends CryptoParams {

    @JsOverlay
    public static final String COMMAND_NAME = "fssEncryptXml";

    /**
     * Sent alongside the data in the same posted object; it is passed through unchanged.
     */
    public String fssCert;

    private FssEncryptXmlParams() {
    }

    @JsOverlay
    public static FssEncryptXmlParams create(String serialNumber, String data, String fssCert) {
        FssEncryptXmlParams params = new FssEncryptXmlParams();
        params.command = COMMAND_NAME;
        params.serialNumber = serialNumber;
        params.data = data;
        params.fssCert = fssCert;
        return params;
    }
}
