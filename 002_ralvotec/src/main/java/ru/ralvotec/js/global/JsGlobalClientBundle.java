/*
 * GWT resource bundle that embeds the text of resources/global.js at compile time. Code reaches it
 * through the shared INSTANCE made by GWT.create.
 */
package ru.ralvotec.js.global;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;

public interface JsGlobalClientBundle extends ClientBundle {

    public static JsGlobalClientBundle INSTANCE = GWT.create(JsGlobalClientBundle.class);

    @Source("resources/global.js")
    public TextResource globalJs();

}
