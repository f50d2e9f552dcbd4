/*
 * Builds parameters for the "sign" command: the serial number and data, plus a signature type
 * (attached or detached) and a format (CMS or XMLDsig). The shortcut factories pick a type/format
 * pair and all end in the four-argument create. Passing no serial number leaves it null in the
 * sent object.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class SignParams extends CryptoParams {

    @JsOverlay
    public static final String COMMAND_NAME = "sign";

    @JsOverlay
    public static final String TYPE_ATTACHED = "attached";
    @JsOverlay
    public static final String TYPE_DETACHED = "detached";

    @JsOverlay
    public static final String FORMAT_CMS = "CMS";
    @JsOverlay
    public static final String FORMAT_XMLDsig = "XMLDsig";

    public String type;
    public String format;

    protected SignParams() {
    }

    /**
     * Same as the two-argument form, with serialNumber null.
     */
    @JsOverlay
    public static SignParams createCmsDetached(String data) {
        return createCmsDetached(null, data);
    }

    @JsOverlay
    public static SignParams createCmsDetached(String serialNumber, String data) {
        // CMS is always detached here; for example, createCmsDetached("7", d) gives type detached
        // and format CMS.
        return create(serialNumber, data, TYPE_DETACHED, FORMAT_CMS);
    }

    @JsOverlay
    public static SignParams createXMLDsigAttached(String data) {
        return createXMLDsigAttached(null, data);
    }

    @JsOverlay
    public static SignParams createXMLDsigAttached(String serialNumber, String data) {
        // XMLDsig is always attached here.
        return create(serialNumber, data, TYPE_ATTACHED, FORMAT_XMLDsig);
    }

    /**
     * Copies the values as given; type and format are not checked against the constants above.
     */
    @JsOverlay
    public static SignParams create(String serialNumber, String data, String type, String format) {
        SignParams signParams = new SignParams();
        signParams.command = COMMAND_NAME;
        signParams.serialNumber = serialNumber;
        signParams.data = data;
        signParams.type = type;
        signParams.format = format;
        return signParams;
    }

}
