/*
 * GWT client bundle that binds HotKey.css to HotKeyStyle, whose methods return the CSS class names
 * used for hot-key text, separators, keys, key wrappers and header text.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public interface HotKeyResources extends ClientBundle {

    public static final HotKeyResources INSTANCE = GWT.create(HotKeyResources.class);
    /**
     * INSTANCE must be declared above this line, since this initializer calls
     * css().ensureInjected() on it; the stylesheet is injected when the interface is first
     * initialized.
     */
    public static boolean[] _injected = new boolean[]{INSTANCE.css().ensureInjected()};

    @Source("HotKey.css")
    HotKeyStyle css();

    public interface HotKeyStyle extends CssResource {

        String text();

        String separator();

        String key();

        String keyWrap();

        String headerText();
    }

}
