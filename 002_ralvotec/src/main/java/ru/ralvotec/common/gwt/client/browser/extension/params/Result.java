/*
 * What the extension returns: a success flag and a string that is either the payload or the error
 * text.
 */
package ru.ralvotec.common.gwt.client.browser.extension.params;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class Result {
    public boolean successful;
    public String result;
}
