package ru.ZalteVio.JCP.pref;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Загрузка ресурсов JCP в локали по умолчанию.
 */
public final class BundleLoader {

    private BundleLoader() {}

    /**
     * @throws MissingResourceException если ресурса нет.
     */
    public static ResourceBundle getBundle(String name) {
        return ResourceBundle.getBundle(name, Locale.getDefault());
    }

    /** То же, что getBundle, но отсутствие ресурса только записывается в журнал. */
    public static ResourceBundle loadBundle(String name) {
        try {
            return getBundle(name);
        } catch (MissingResourceException e) {
            ru.ZalteVio.JCP.tools.JCPLogger.error(e.getMessage(), e);
            return null;
        }
    }
}
