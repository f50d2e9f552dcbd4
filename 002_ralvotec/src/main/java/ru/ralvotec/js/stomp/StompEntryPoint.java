/*
 * When the module loads, this entry point injects a STOMP script into the top window and keeps the
 * script tag. Under Super Dev Mode it injects the readable build with a sourceURL name, and
 * otherwise the minified build.
 */
package ru.ralvotec.js.stomp;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.resources.client.TextResource;

import ru.ralvotec.common.gwt.client.util.GwtUtils;

public class StompEntryPoint implements EntryPoint {

    @Override
    public void onModuleLoad() {
        String injectJs;
        // Only the readable build gets a sourceURL, so that it shows up as a named file in
        // developer tools while debugging.
        if (GwtUtils.isSuperDevMode()) {
            final TextResource js = StompClientBundle.INSTANCE.stompJs();
            injectJs = js.getText() + "//# sourceURL=" + js.getName() + ".js";
        } else {
            final TextResource js = StompClientBundle.INSTANCE.stompMinJs();
            injectJs = js.getText();
        }
        ScriptInjector.fromString(injectJs).setWindow(ScriptInjector.TOP_WINDOW).setRemoveTag(false).inject();

    }

}
