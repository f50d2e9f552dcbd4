package ru.ralvotec.common.gwt.client.html5;

import com.google.gwt.core.client.JavaScriptObject;

import org.vectomatic.file.Blob;

/**
 * Обертка для FormData.
 *
 */
public class FormData extends JavaScriptObject
{
    /**
     * JavaScriptObject subclasses need a protected empty constructor. Instances come only from
     * create().
     */
    protected FormData()
    {
    }
    
    public static native FormData create() /*-{
        return new FormData();
    }-*/;
            
    /**
     * Each append returns this, so calls can be chained. Repeated names add further entries and do
     * not replace earlier ones.
     */
    public final native FormData append(String name, Blob blob, String fileName) /*-{
        this.append(name, blob, fileName);
        return this;
    }-*/;

    public final native FormData append(String name, Blob blob) /*-{
        this.append(name, blob);
        return this;
    }-*/;

    
    public final native FormData append(String name, String str) /*-{
        this.append(name, str);
        return this;
    }-*/;
}
