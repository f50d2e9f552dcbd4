/*
 * GWT resource bundle that embeds both the readable and the minified STOMP script. StompEntryPoint
 * picks one of them at load time through the shared INSTANCE.
 */
package ru.ralvotec.js.stomp;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;

public interface StompClientBundle extends ClientBundle {

    public static StompClientBundle INSTANCE = GWT.create(StompClientBundle.class);

    @Source("resources/stomp.js")
    public TextResource stompJs();

    @Source("resources/stomp.min.js")
    public TextResource stompMinJs();

}
