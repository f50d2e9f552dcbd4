/*
 * Thin wrapper over one java.util.prefs node: the package node of a given class, in the system
 * tree or, through getUser, in the user tree. Each setter writes and then flushes at once. A
 * failed flush is only logged through JCPLogger, so a put can return normally even though the
 * value was not persisted. Reads return the given default when the key is absent.
 */
package ru.ZalteVio.JCP.pref;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import ru.ZalteVio.JCP.params.OID;

/**
 * Настройки JCP в java.util.prefs: узел пакета класса в системном дереве
 * (new JCPPref(cls)) или в дереве пользователя (getUser(cls)).
 */
public class JCPPref {

    private final Preferences node;

    public JCPPref(Class cls) {
        this(Preferences.systemNodeForPackage(cls));
    }

    private JCPPref(Preferences node) {
        this.node = node;
    }

    public static JCPPref getUser(Class cls) {
        return new JCPPref(Preferences.userNodeForPackage(cls));
    }

    public Preferences getNode() {
        return node;
    }

    public String get(String key, String def) {
        return node.get(key, def);
    }

    public void put(String key, String value) {
        node.put(key, value);
        flushSilent();
    }

    public int getInt(String key, int def) {
        return node.getInt(key, def);
    }

    public void putInt(String key, int value) {
        node.putInt(key, value);
        flushSilent();
    }

    public void remove(String key) {
        node.remove(key);
        flushSilent();
    }

    /** Значение-массив; при ошибке хранилища - def. */
    public byte[] getByteArraySilent(String key, byte[] def) {
        // Unlike the other getters, runtime failures such as a removed node give def instead of
        // propagating.
        try {
            return node.getByteArray(key, def);
        } catch (RuntimeException e) {
            return def;
        }
    }

    public void putByteArray(String key, byte[] value) {
        node.putByteArray(key, value);
        flushSilent();
    }

    public OID getOID(String key, OID def) {
        String s = node.get(key, null);
        // A stored string that is not a valid OID throws IllegalArgumentException here;
        // NamedParamsSpec.loadDefault catches it as a RuntimeException.
        return s == null ? def : new OID(s);
    }

    public void putOID(String key, OID oid) {
        put(key, oid.toString());
    }

    /** Можно ли записывать в этот узел (проверяется пробной записью). */
    public boolean isWriteAvailable() {
        // The probe key is written, flushed, removed and flushed again, so a successful check
        // leaves nothing behind. Any exception on the way, including a SecurityException or a
        // failed flush, gives false.
        String probe = "JCPPref_class_writeProbe";
        try {
            node.put(probe, "1");
            node.flush();
            node.remove(probe);
            node.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void removeNode() throws BackingStoreException {
        // The parent is taken before removal because a removed node throws IllegalStateException
        // on most calls. Flushing the parent persists the removal.
        Preferences parent = node.parent();
        node.removeNode();
        if (parent != null) {
            parent.flush();
        }
    }

    public void exportSubtree(OutputStream os) throws IOException, BackingStoreException {
        node.exportSubtree(os);
    }

    public static void importPreferences(InputStream is) throws IOException, InvalidPreferencesFormatException {
        // Static because imported data names its own nodes and tree, so it does not go through
        // this object's node.
        Preferences.importPreferences(is);
    }

    private void flushSilent() {
        try {
            node.flush();
        } catch (BackingStoreException e) {
            ru.ZalteVio.JCP.tools.JCPLogger.ignoredException(e);
        }
    }
}
