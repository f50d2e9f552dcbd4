/*
 * Native binding to the browser's global Notification constructor. It adds overlay factories that
 * build a notification from text, optional options and an optional click handler, plus helpers
 * that read the static permission value.
 */
package ru.ralvotec.js.elemental2.dom;

import elemental2.dom.DomGlobal;
import elemental2.dom.NotificationOptions;
import elemental2.dom.NotificationPermissionCallback;
import elemental2.promise.Promise;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Notification")
public class Notification extends elemental2.dom.Notification {

    public Notification(String text, NotificationOptions options) {
        super(text, options);
    }

    public Notification(String text) {
        super(text);
    }

    @JsOverlay
    public static Notification create(String text) {
        DomGlobal.fetch("")        
                .then(ok->null)
                .catch_(err->null);
        return new Notification(text, null);
    }

    @JsOverlay
    public static Notification create(String text, NotificationOptions options) {
        // Null options are passed straight through to the native constructor.
        return new Notification(text, options);
    }

    @JsOverlay
    public static Notification create(String text, NotificationOptions options,
            elemental2.dom.Notification.OnclickFn onclickFn) {
        Notification notif = new Notification(text, options);
        // The click handler is set as a property after construction because the constructor takes
        // only text and options.
        notif.onclick = onclickFn;
        return notif;
    }

    @JsOverlay
    public static boolean isGranted() {
        // Compares the global permission string case-insensitively, so null or any value other
        // than "granted" gives false.
        return "granted".equalsIgnoreCase(permission);
    }

    @JsOverlay
    public static Promise<String> doIfGranted(final Runnable action) {
        if (!isGranted()) {
            return Promise.resolve(permission);
        }

        return requestPermission(new NotificationPermissionCallback() {
            @Override
            public Object onInvoke(String status) {
                if (!"granted".equalsIgnoreCase(status)) {                    
                    return status;
                }
                action.run();
                return status;
            }
        });
    }
}
