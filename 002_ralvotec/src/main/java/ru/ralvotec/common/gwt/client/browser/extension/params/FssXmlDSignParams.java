/*
 * Builds parameters for the "fssSign" command. These are signing parameters plus an xPath field.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class FssXmlDSignParams extends SignParams {

    @JsOverlay
    public static final String COMMAND_NAME = "fssSign";

    public String xPath;

    private FssXmlDSignParams() {
    }

    /**
     * Uses its own command ("fssSign" instead of "sign") and always fixes type to attached and
     * format to XMLDsig. For example, create("1", d, p) yields command fssSign, type attached,
     * format XMLDsig, xPath p.
     */
    @JsOverlay
    public static FssXmlDSignParams create(String serialNumber, String data, String xPath) {
        FssXmlDSignParams params = new FssXmlDSignParams();
        params.command = COMMAND_NAME;
        params.serialNumber = serialNumber;
        params.data = data;
        params.xPath = xPath;
        params.type = SignParams.TYPE_ATTACHED;
        params.format = SignParams.FORMAT_XMLDsig;
        return params;
    }

}
