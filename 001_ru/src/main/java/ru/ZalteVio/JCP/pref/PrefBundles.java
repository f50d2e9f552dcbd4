/*
 * Loads four localized resource bundles when the class is initialized and serves lookups by index
 * constant. Each index constant selects a slot in bundleNames and bundles, so those arrays, the
 * constants and bundleCount must stay aligned. Every lookup locks on the bundle object itself.
 */
package ru.ZalteVio.JCP.pref;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import ru.ZalteVio.JCP.params.OID;

public class PrefBundles {
    public static final int frameIndex = 0;
    public static final int oidIndex = 1;
    public static final int panelIndex = 2;
    public static final int exresIndex = 3;

    private static final int bundleCount = 4;
    private static final String[] bundleNames = {
            "ru.ZalteVio.JCP.pref.resources.frameres",
            "ru.ZalteVio.JCP.pref.resources.oidres",
            "ru.ZalteVio.JCP.pref.resources.panelres",
            "ru.ZalteVio.JCP.pref.resources.exres"};
    private static final ResourceBundle[] bundles = new ResourceBundle[bundleCount];

    static {
        loadBundles();
    }

    private PrefBundles() {}

    /**
     * Fills only empty slots with the default-locale bundle, so repeated calls keep bundles that
     * are already loaded. getBundle throws MissingResourceException for a name it cannot find.
     */
    public static void loadBundles() {
        for (int i = 0; i < bundleCount; i++) {
            if (bundles[i] == null)
                bundles[i] = ResourceBundle.getBundle(
                        bundleNames[i], Locale.getDefault());
        }
    }

    /**
     * Keys use underscores in place of dots, so an OID whose toString gives 1.2.3 is looked up as
     * 1_2_3. A null OID or a missing key yields null.
     */
    public static String getOidName(OID oid) {
        Object obj;
        try {
            if (oid != null)
                synchronized (bundles[oidIndex]) {
                    obj =
                            bundles[oidIndex].getObject(oid.toString().replace('.', '_'));
                }
            else
                obj = null;
        } catch (MissingResourceException e) {
            obj = null;
        }
        return (String) obj;
    }

    /**
     * Returns null for a null key or an index at or above bundleCount, but a missing key still
     * throws MissingResourceException.
     */
    public static Object getObject(String key, int i) {
        Object obj = null;
        if (i < bundleCount && key != null) {
            synchronized (bundles[i]) {
                obj = bundles[i].getObject(key);
            }
        }
        return obj;
    }

    public static String getString(String key, int i) {
        String str = null;
        if (i < bundleCount && key != null) {
            synchronized (bundles[i]) {
                str = (String) bundles[i].getObject(key);
            }
        }
        return str;
    }

}
