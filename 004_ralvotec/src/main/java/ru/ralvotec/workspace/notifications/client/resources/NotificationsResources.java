/*
 * Client bundle for the notification styles and the bell icons. Its static fields create the
 * bundle, inject the CSS once when the interface initializes, and expose the CSS object.
 */
package ru.ralvotec.workspace.notifications.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface NotificationsResources extends ClientBundle {

    static NotificationsResources INSTANCE = GWT.create(NotificationsResources.class);

    /**
     * The array initializer forces ensureInjected to run during interface initialization, before
     * CSS is read.
     */
    static boolean[] _injected = { INSTANCE.css().ensureInjected() };

    public static NotificationsCss CSS = INSTANCE.css();

    @Source(value = "notify.css")
    NotificationsCss css();

    @Source(value = "bell-outline.png")
    ImageResource notifyEmpty();

    @Source(value = "bell.png")
    ImageResource notifyIcon();

    interface NotificationsCss extends CssResource {

        String notifyIcon();
        String notifyEmpty();
    }

}
