/*
 * When the module loads, this entry point injects the bundled global.js text as a script into the
 * top window and leaves the script tag in place.
 */
package ru.ralvotec.js.global;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.resources.client.TextResource;

public class JsGlobalEntryPoint implements EntryPoint {

    @Override
    public void onModuleLoad() {
        final JsGlobalClientBundle bundle = JsGlobalClientBundle.INSTANCE;
        final TextResource js = bundle.globalJs();
        // The appended sourceURL comment names the injected script, so browser developer tools
        // list it as a separate file that can be debugged.
        final String injectJs = js.getText() + "//# sourceURL=" + js.getName() + ".js";
        ScriptInjector.fromString(injectJs).setWindow(ScriptInjector.TOP_WINDOW).setRemoveTag(false).inject();

    }

}
