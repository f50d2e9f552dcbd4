/*
 * Reads JVM system properties inside AccessController.doPrivileged, so a security manager checks
 * the permissions of this class rather than those of callers further up the stack. A default is
 * returned when the property is unset.
 */
package ru.ZalteVio.JCP.Util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/** Чтение системных свойств в привилегированном блоке. */
public final class GetProperty {

    private GetProperty() {
    }

    public static String getStringProperty(final String key, final String defaultValue) {
        String value = AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return System.getProperty(key);
            }
        });
        return value == null ? defaultValue : value;
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key, null);
        // The value is trimmed, so " true " counts as true. Any text other than true, ignoring
        // case, gives false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
