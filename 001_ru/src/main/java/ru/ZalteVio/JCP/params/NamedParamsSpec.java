/*
 * Shared base of the OID-selected parameter sets. A subclass supplies its list of accepted OIDs,
 * and this class provides lookup, display names and a default kept in preferences. Checking is
 * done by indexOf against allOids, which throws IllegalArgumentException for an OID outside the
 * list. loadDefault reads the default and setDefault writes it under a key built from the class
 * simple name, in the system node of the class's package, so both sides must use the same class to
 * meet.
 */
package ru.ZalteVio.JCP.params;

import java.util.Enumeration;
import java.util.Vector;

import ru.ZalteVio.JCP.pref.JCPPref;
import ru.ZalteVio.JCP.pref.PrefBundles;

/**
 * Общая часть наборов параметров, выбираемых по OID: список OID, имена из oidres
 * и набор по умолчанию, хранимый в настройках (ключ "Класс_class_default").
 */
abstract class NamedParamsSpec implements ParamsInterface {

    protected final OID oid;

    protected NamedParamsSpec(OID oid) {
        this.oid = oid;
    }

    /** Все допустимые OID этого вида параметров, первый - исходный набор по умолчанию. */
    protected abstract OID[] allOids();

    private String prefKey() {
        return getClass().getSimpleName() + "_class_default";
    }

    /**
     * Static because getInstance() needs it before any object exists. A missing key, a stored OID
     * outside oids, or a RuntimeException from preferences or from parsing a bad stored string all
     * give oids[0]. For example, a stored 1.2.643.2.2.35.9 for EllipticParamsSpec gives OID_EC_A.
     */
    protected static OID loadDefault(Class cls, OID[] oids) {
        try {
            OID stored = new JCPPref(cls).getOID(cls.getSimpleName() + "_class_default", null);
            for (OID o : oids) {
                if (o.equals(stored)) {
                    return o;
                }
            }
        } catch (RuntimeException ignored) {
            // настройки недоступны: набор по умолчанию
        }
        return oids[0];
    }

    protected int indexOf(OID o) {
        OID[] all = allOids();
        for (int i = 0; i < all.length; i++) {
            if (all[i].equals(o)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown parameters OID: " + o);
    }

    @Override
    public OID getOID() {
        return oid;
    }

    @Override
    public void setDefault(OID o) {
        // The OID is checked before writing, so an unknown OID never reaches the preferences.
        indexOf(o);
        new JCPPref(getClass()).putOID(prefKey(), o);
    }

    @Override
    public OID getDefault() {
        return loadDefault(getClass(), allOids());
    }

    @Override
    public boolean setDefaultAvailable() {
        return new JCPPref(getClass()).isWriteAvailable();
    }

    @Override
    public String getNamebyOID(OID o) {
        // OIDs of another kind are rejected; a known OID with no bundle name is shown as its
        // dotted string.
        indexOf(o);
        String name = PrefBundles.getOidName(o);
        return name == null ? o.toString() : name;
    }

    @Override
    public OID getOIDbyName(String name) {
        for (OID o : allOids()) {
            // Accepts either the display name or the dotted string; the first match in list order
            // wins.
            if (getNamebyOID(o).equals(name) || o.toString().equals(name)) {
                return o;
            }
        }
        throw new IllegalArgumentException("Unknown parameters name: " + name);
    }

    @Override
    public Enumeration getOIDs() {
        Vector v = new Vector();
        for (OID o : allOids()) {
            v.add(o);
        }
        return v.elements();
    }

    @Override
    public boolean equals(Object obj) {
        // The class must match exactly rather than by instanceof, so a subclass instance is never
        // equal to a parent instance with the same OID.
        return obj != null && obj.getClass() == getClass() && oid.equals(((NamedParamsSpec) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + oid;
    }
}
