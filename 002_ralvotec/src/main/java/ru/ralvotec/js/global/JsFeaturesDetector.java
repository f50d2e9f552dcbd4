/*
 * Reads the global Notification property through a native binding on Object. Notifications count
 * as supported when that property is non-null, so a browser without the constructor gives false.
 */
package ru.ralvotec.js.global;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public class JsFeaturesDetector {

    @JsProperty(name = "Notification", namespace = JsPackage.GLOBAL)
    public static Object notificationType;

    @JsOverlay
    public static final boolean isNotificationSupported() {
        return notificationType != null;
    }

    
}
