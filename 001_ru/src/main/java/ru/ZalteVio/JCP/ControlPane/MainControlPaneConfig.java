package ru.ZalteVio.JCP.ControlPane;

import java.util.Vector;

import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Page classes of the control panel, kept in the JCP system preferences: the standard pages plus
 * the ones installers add (such as PageOCF).
 */
public final class MainControlPaneConfig {

    private static final String PREF_KEY = "MainControlPaneConfig_class_pages";

    /** Pages shown when nothing is configured. */
    private static final String DEFAULT_PAGES = "ru.ZalteVio.JCP.ControlPane.PageKeys;"
        + "ru.ZalteVio.JCP.ControlPane.PageAlg;ru.ZalteVio.JCP.ControlPane.PageVerify;"
        + "ru.ZalteVio.JCP.ControlPane.PageLicense";

    private static final MainControlPaneConfig config = new MainControlPaneConfig();

    private MainControlPaneConfig() {
    }

    public static MainControlPaneConfig getConfig() {
        return config;
    }

    /** Configured page class names, in display order. */
    public synchronized Vector<String> getClasses() {
        Vector<String> v = new Vector<String>();
        String s;
        try {
            s = new JCPPref(MainControlPaneConfig.class).get(PREF_KEY, DEFAULT_PAGES);
        } catch (RuntimeException e) {
            s = DEFAULT_PAGES;
        }
        for (String c : s.split(";")) {
            if (c.trim().length() != 0) {
                v.add(c.trim());
            }
        }
        return v;
    }

    private void save(Vector<String> classes) {
        StringBuilder sb = new StringBuilder();
        for (String c : classes) {
            sb.append(sb.length() == 0 ? "" : ";").append(c);
        }
        new JCPPref(MainControlPaneConfig.class).put(PREF_KEY, sb.toString());
    }

    /**
     * Adds a page class without loading it.
     * @return true if it was added (it was not listed yet)
     */
    public synchronized boolean addClassUnchecked(String className) {
        Vector<String> v = getClasses();
        if (v.contains(className)) {
            return false;
        }
        v.add(className);
        save(v);
        return true;
    }

    public synchronized void removeClass(String className) {
        Vector<String> v = getClasses();
        if (v.remove(className)) {
            save(v);
        }
    }
}
