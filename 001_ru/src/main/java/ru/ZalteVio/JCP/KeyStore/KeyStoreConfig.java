/*
 * Keeps the list of key store class names in JCP preferences as one semicolon-separated string and
 * turns it into provider entries. Every call rereads the preference, so no list is cached. add and
 * remove do read-modify-write under the singleton's lock, while the static readers take no lock.
 */
package ru.ZalteVio.JCP.KeyStore;

import java.util.Map;
import java.util.Vector;

import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Список классов хранилищ ключей, устанавливаемых в провайдер JCP
 * (KeyStore.ИмяКласса), в системных настройках JCP.
 */
public final class KeyStoreConfig {

    private static final String PREF_KEY = "KeyStoreConfig_class_classes";

    private static final KeyStoreConfig config = new KeyStoreConfig();

    private KeyStoreConfig() {
    }

    public static KeyStoreConfig getConfig() {
        return config;
    }

    private static Vector<String> load() {
        Vector<String> v = new Vector<String>();
        try {
            // Names are trimmed and empty or whitespace-only pieces are dropped, so a.B; ;c.D
            // yields two classes.
            String s = new JCPPref(KeyStoreConfig.class).get(PREF_KEY, "");
            for (String c : s.split(";")) {
                if (c.trim().length() != 0) {
                    v.add(c.trim());
                }
            }
        } catch (RuntimeException e) {
            // настройки недоступны: хранилищ нет
        }
        return v;
    }

    private static void save(Vector<String> classes) {
        StringBuilder sb = new StringBuilder();
        for (String c : classes) {
            // Joins with ';' and no leading or trailing separator, the form that load splits
            // again.
            sb.append(sb.length() == 0 ? "" : ";").append(c);
        }
        new JCPPref(KeyStoreConfig.class).put(PREF_KEY, sb.toString());
    }

    private static String nameOf(String className) {
        // Returns the text after the last dot; a name without a dot comes back whole, since
        // lastIndexOf returns -1. For example, a.b.MyStore gives MyStore.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Добавляет класс хранилища без проверки его загрузки.
     * @return true, если класс добавлен (его не было в списке).
     */
    public synchronized boolean addClassUnchecked(String className) {
        Vector<String> v = load();
        // A duplicate leaves the preference unwritten.
        if (v.contains(className)) {
            return false;
        }
        v.add(className);
        save(v);
        return true;
    }

    public synchronized void removeClass(String className) {
        Vector<String> v = load();
        // Writes only when the class was present.
        if (v.remove(className)) {
            save(v);
        }
    }

    /** Имена установленных хранилищ. */
    public static Vector getNames() {
        Vector<String> names = new Vector<String>();
        for (String c : load()) {
            names.add(nameOf(c));
        }
        return names;
    }

    /** Записывает установленные хранилища в таблицу алгоритмов провайдера. */
    public static void registerStoreWithoutLogger(Map result) {
        for (String c : load()) {
            // For example, a.b.MyStore becomes KeyStore.MyStore mapped to a.b.MyStore. Two classes
            // with the same simple name share one key, and the later one wins.
            result.put("KeyStore." + nameOf(c), c);
        }
    }
}
