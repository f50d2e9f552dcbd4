/*
 * Adds the serial number and data fields shared by the sign, encrypt and decrypt parameter types.
 * The protected constructor leaves creation to subclasses.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class CryptoParams extends Params {
    public String serialNumber;
    public String data;

    protected CryptoParams() {
    }
}
