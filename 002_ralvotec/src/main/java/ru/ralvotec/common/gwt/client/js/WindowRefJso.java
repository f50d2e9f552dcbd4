/*
 * Overlay on a browser window object, as returned by Browser.windowOpen, exposing its closed flag,
 * focus and close.
 */
package ru.ralvotec.common.gwt.client.js;

import com.google.gwt.core.client.JavaScriptObject;

public class WindowRefJso extends JavaScriptObject
{
    protected WindowRefJso(){}
    
    public final native boolean isClosed() /*-{
        return this.closed;
    }-*/;
    
    public final native void focus() /*-{
        this.focus();
    }-*/;
    
    public final native void close() /*-{
        this.close();
    }-*/;
}
