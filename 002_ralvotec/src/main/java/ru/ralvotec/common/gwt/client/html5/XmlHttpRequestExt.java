/*
 * Adds to GWT's XMLHttpRequest overlay a send that takes any JavaScript object as the body, such
 * as a FormData instance.
 */
package ru.ralvotec.common.gwt.client.html5;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.xhr.client.XMLHttpRequest;

/**
 * Обертка для XmlHttpRequest.
 *
 */
public class XmlHttpRequestExt extends XMLHttpRequest
{
    protected XmlHttpRequestExt(){}
    
    public final native void send(JavaScriptObject data) /*-{
        this.send(data);
    }-*/;
}
