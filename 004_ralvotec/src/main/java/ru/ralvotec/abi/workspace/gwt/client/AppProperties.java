/*
 * Reads application settings from a host-page JavaScript object through GWT's Dictionary, which is
 * looked up once and cached in a static field. Dotted keys are turned into underscore keys before
 * lookup, and each getter falls back to a default when the key is absent.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.i18n.client.Dictionary;

import java.util.MissingResourceException;

public final class AppProperties {
    private static Dictionary dictionary;

    private static Dictionary getDictionary() {
        if (dictionary == null) {
            // Lazy lookup of the object named "ssk_properties_app". Later calls reuse the cached
            // dictionary.
            dictionary = Dictionary.getDictionary(getVarName("app"));
        }
        return dictionary;
    }

    private static String getVarName(String varName) {
        return "ssk_properties_" + varName;
    }

    /**
     * Dots become underscores, so "ws.theme.name" is looked up as "ws_theme_name".
     */
    private static String normalizeKey(String key) {
        return key.replace('.', '_');
    }

    public static boolean hasProperty(String key) {
        return getDictionary().keySet().contains(normalizeKey(key));
    }

    public static String get(String key, String defaultValue) {
        try {
            // Dictionary.get throws MissingResourceException for an absent key, and that is turned
            // into the default.
            return getDictionary().get(normalizeKey(key));
        } catch (MissingResourceException exc) {
            return defaultValue;
        }
    }

    public static String get(String key) {
        // Returns null when the key is absent.
        return get(key, null);
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getDictionary().get(normalizeKey(key)));
        } catch (MissingResourceException exc) {
            return defaultValue;
        }
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            // Only the exact, case-sensitive string "true" gives true. Any other present value
            // gives false, not the default.
            return "true".equals(getDictionary().get(normalizeKey(key)));
        } catch (MissingResourceException exc) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }
}
