/*
 * Holds seven fixed sets of p, q and g, one per OID, and hands out one shared instance per set.
 * Each instance keeps only an index into the parallel arrays pValues, qValues, gValues, ALL_OIDS
 * and OID_NAMES, so the same position in every array must describe the same set. Lookups by OID,
 * name or variant number become that index through linear searches, which throw
 * IllegalArgumentException when nothing matches. Two mutable static indices, one for signing and
 * one for key exchange, start from values read from preferences when the class loads, and each
 * setter writes its new choice back to preferences.
 */
package ru.ZalteVio.JCP.params;

import java.security.AccessController;
import java.util.Enumeration;
import java.util.Vector;

import ru.ZalteVio.JCP.math.BigIntr;
import ru.ZalteVio.JCP.pref.JCPPref;
import ru.ZalteVio.JCP.pref.PrefBundles;

/**
 * Наборы параметров p, q, g для подписи и обмена ключами.
 *
 *
 */
public class DegreeParamsSpec
        implements
            DegreeParamsInterface,
            TableConstants {

    /**
     * Position in the parallel arrays; only the private constructor sets it, and only INSTANCES
     * calls that constructor, so it always lies in 0..6.
     */
    private final int variant;

    public static final OID OID_SignDH128VerbaO = new OID("1.2.643.2.2.32.2");
    public static final String S_OID_SIGNDH128_VERBAO = PrefBundles.getOidName(OID_SignDH128VerbaO);
    public static final OID OID_Sign128Var_1 = new OID("1.2.643.2.2.32.3");
    public static final String S_OID_SIGN128_VAR_1 = PrefBundles.getOidName(OID_Sign128Var_1);
    public static final OID OID_Sign128Var_2 = new OID("1.2.643.2.2.32.4");
    public static final String S_OID_SIGN128_VAR_2 = PrefBundles.getOidName(OID_Sign128Var_2);
    public static final OID OID_Sign128Var_3 = new OID("1.2.643.2.2.32.5");
    public static final String S_OID_SIGN128_VAR_3 = PrefBundles.getOidName(OID_Sign128Var_3);

    public static final OID OID_DH128Var_1 = new OID("1.2.643.2.2.33.1");
    public static final String S_OID_DH128_VAR_1 = PrefBundles.getOidName(OID_DH128Var_1);
    public static final OID OID_DH128Var_2 = new OID("1.2.643.2.2.33.2");
    public static final String S_OID_DH128_VAR_2 = PrefBundles.getOidName(OID_DH128Var_2);
    public static final OID OID_DH128Var_3 = new OID("1.2.643.2.2.33.3");
    public static final String S_OID_DH128_VAR_3 = PrefBundles.getOidName(OID_DH128Var_3);

    private static final String PREF_KEY_DEFAULT = "DegreeParamsSpec_class_default";
    private static final String PREF_KEY_DEFAULT_DH = "DegreeParamsSpec_class_defaultDH";

    /**
     * VAR_DEFAULT is understood only by getInstance(int), which replaces it with the current
     * signing default; the other constants equal positions in ALL_OIDS.
     */
    public static final int VAR_DEFAULT = -1;
    public static final int VAR_VERBAO = 0;
    public static final int VAR_SIGN_1 = 1;
    public static final int VAR_SIGN_2 = 2;
    public static final int VAR_SIGN_3 = 3;
    public static final int VAR_EXCH_1 = 4;
    public static final int VAR_EXCH_2 = 5;
    public static final int VAR_EXCH_3 = 6;

    /**
     * This order fixes the meaning of every index: positions 0-3 are the signing sets, 4-6 the
     * exchange-only sets, and 0 is also offered for exchange. The value, name and instance arrays
     * below must keep the same order.
     */
    private static final OID[] ALL_OIDS = {
            OID_SignDH128VerbaO,
            OID_Sign128Var_1,
            OID_Sign128Var_2,
            OID_Sign128Var_3,
            OID_DH128Var_1,
            OID_DH128Var_2,
            OID_DH128Var_3
    };

    private static final BigIntr[] pValues = {
            new BigIntr(P_VERBAO),
            new BigIntr(P_SIGN_1),
            new BigIntr(P_SIGN_2),
            new BigIntr(P_SIGN_3),
            new BigIntr(P_EXCH_1),
            new BigIntr(P_EXCH_2),
            new BigIntr(P_EXCH_3)
    };

    private static final BigIntr[] qValues = {
            new BigIntr(Q_VERBAO),
            new BigIntr(Q_SIGN_1),
            new BigIntr(Q_SIGN_2),
            new BigIntr(Q_SIGN_3),
            new BigIntr(Q_EXCH_1),
            new BigIntr(Q_EXCH_2),
            new BigIntr(Q_EXCH_3)
    };

    private static final BigIntr[] gValues = {
            new BigIntr(G_VERBAO),
            new BigIntr(G_SIGN_1),
            new BigIntr(G_SIGN_2),
            new BigIntr(G_SIGN_3),
            new BigIntr(G_EXCH_1),
            new BigIntr(G_EXCH_2),
            new BigIntr(G_EXCH_3)
    };

    private static final String[] OID_NAMES = {
            S_OID_SIGNDH128_VERBAO,
            S_OID_SIGN128_VAR_1,
            S_OID_SIGN128_VAR_2,
            S_OID_SIGN128_VAR_3,
            S_OID_DH128_VAR_1,
            S_OID_DH128_VAR_2,
            S_OID_DH128_VAR_3
    };

    /**
     * One object per set is built here and reused, so getInstance returns the same object every
     * time for a given set.
     */
    private static final DegreeParamsSpec[] INSTANCES = {
            new DegreeParamsSpec(0),
            new DegreeParamsSpec(1),
            new DegreeParamsSpec(2),
            new DegreeParamsSpec(3),
            new DegreeParamsSpec(4),
            new DegreeParamsSpec(5),
            new DegreeParamsSpec(6)
    };

    /**
     * Static fields initialize in textual order, so these must follow ALL_OIDS and
     * OID_SignDH128VerbaO, which indexOf and loadOid read. A stored OID that is not in ALL_OIDS
     * makes indexOf throw during class initialization.
     */
    private static int defaultIndex = indexOf(loadOid(PREF_KEY_DEFAULT)),
            dhDefaultIndex = indexOf(loadOid(PREF_KEY_DEFAULT_DH));

    /**
     * Get the instance by OID.
     *
     * @param oid Параметры алгоритма.
     *
     * @return the associated instance.
     */
    public static DegreeParamsSpec getInstance(OID oid) {
        int i;
        // A null OID selects the current signing default; a non-null OID that is not listed throws
        // from indexOf.
        if (oid == null) {
            i = defaultIndex;
        } else {
            i = indexOf(oid);
        }
        return INSTANCES[i];
    }

    /**
     * Get the instance by Variant.
     *
     * @param variant Вариант.
     *
     * @return the associated instance.
     */
    public static DegreeParamsSpec getInstance(int variant) {
        // Example: with defaultIndex 2, getInstance(-1) returns INSTANCES[2], while getInstance(7)
        // or getInstance(-2) throws.
        if (variant == VAR_DEFAULT) {
            variant = defaultIndex;
        }
        if (variant < 0 || variant >= ALL_OIDS.length) {
            throw new IllegalArgumentException();
        }
        return INSTANCES[variant];
    }

    /**
     * Get the default instance of Variant.
     *
     * @return the associated default instance.
     */
    public static DegreeParamsSpec getInstance() {
        return INSTANCES[defaultIndex];
    }

    private DegreeParamsSpec(int variant) {
        this.variant = variant;
    }

    @Override
    public BigIntr getP() {
        return pValues[variant];
    }

    @Override
    public BigIntr getQ() {
        return qValues[variant];
    }

    @Override
    public BigIntr getG() {
        return gValues[variant];
    }

    @Override
    public OID getOID() {
        return ALL_OIDS[variant];
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + ALL_OIDS[variant].toString();
    }

    /**
     * Tests if this <code>ParameterSpec</code> object is equal to the specified
     * object. Two <code>ParameterSpec</code> objects are equal if they
     * represent the same parameters.
     *
     * @param obj the object to test for equality
     *
     * @return true if the objects are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Identity holds for the shared instances, and comparing variant also matches any other
        // DegreeParamsSpec built for the same set.
        return this == obj
                        || (obj instanceof DegreeParamsSpec
                                && variant == ((DegreeParamsSpec)obj).variant);
    }

    private static OID loadOid(String key) {
        OID oid = null;
        // The preference is read inside doPrivileged through DegreeParamsAction. Any exception is
        // swallowed so class loading still succeeds, and a failure or a null result falls back to
        // the VerbaO set.
        try {
            oid = (OID)AccessController.doPrivileged(
                                new DegreeParamsAction(key));
        }
        catch (Exception ignored) {
            // ignored
        }
        if (oid == null) {
            oid = OID_SignDH128VerbaO;
        }
        return oid;
    }

    @Override
    public void setDefault(OID oid) {
        // Only indices 0-3, the signing sets, can become the signing default. An unknown OID
        // throws inside indexOf, and an exchange set (4-6) throws here. The index changes first,
        // then it is saved under PREF_KEY_DEFAULT so loadOid reads it on the next class load.
        int i = indexOf(oid);
        if (i > 3)
            throw new IllegalArgumentException();

        defaultIndex = i;
        new JCPPref(DegreeParamsSpec.class)
                .putOID(PREF_KEY_DEFAULT, ALL_OIDS[defaultIndex]);
    }

    @Override
    public OID getDefault() {
        return ALL_OIDS[defaultIndex];
    }

    @Override
    public boolean setDefaultAvailable() {
        // Only reports whether preferences are writable, meaning whether setDefault can persist
        // its choice; it changes nothing.
        return new JCPPref(DegreeParamsSpec.class).isWriteAvailable();
    }

    @Override
    public String getNamebyOID(OID oid) {
        // Works because OID_NAMES is parallel to ALL_OIDS; an unknown OID throws.
        return OID_NAMES[indexOf(oid)];
    }

    @Override
    public OID getOIDbyName(String name) {
        // The name must match exactly under String.equals, and the first match wins.
        return ALL_OIDS[indexOfName(name)];
    }

    @Override
    public Enumeration getOIDs() {
        // Lists only the four signing sets, the same ones that setDefault accepts.
        Vector v = new Vector(0);
        v.add(OID_SignDH128VerbaO);
        v.add(OID_Sign128Var_1);
        v.add(OID_Sign128Var_2);
        v.add(OID_Sign128Var_3);
        return v.elements();
    }

    public static void setDHDefault(OID oid) {
        int i = indexOf(oid);
        // Accepts index 0 or 4-6. For example, VAR_SIGN_2 (2) is neither 0 nor at least 4 and
        // throws, while VAR_EXCH_1 (4) passes.
        if (i != VAR_VERBAO && i < VAR_EXCH_1)
            throw new IllegalArgumentException();

        dhDefaultIndex = i;
        new JCPPref(DegreeParamsSpec.class)
                .putOID(PREF_KEY_DEFAULT_DH, ALL_OIDS[dhDefaultIndex]);
    }

    public static OID getDHDefault() {
        return ALL_OIDS[dhDefaultIndex];
    }

    public static Enumeration getDHOIDs() {
        Vector v = new Vector(0);
        v.add(OID_SignDH128VerbaO);
        v.add(OID_DH128Var_1);
        v.add(OID_DH128Var_2);
        v.add(OID_DH128Var_3);
        return v.elements();
    }

    public static Enumeration getDHNames() {
        // The names come in the same order as getDHOIDs, so the two enumerations can be walked
        // side by side.
        Vector v = new Vector(0);
        v.add(S_OID_SIGNDH128_VERBAO);
        v.add(S_OID_DH128_VAR_1);
        v.add(S_OID_DH128_VAR_2);
        v.add(S_OID_DH128_VAR_3);
        return v.elements();
    }

    private static int indexOf(OID oid) {
        // Returns the first matching position; with seven entries a linear scan is enough.
        for (int i = 0; i < ALL_OIDS.length; i++) {
            if (ALL_OIDS[i].equals(oid))
                return i;
        }

        throw new IllegalArgumentException();
    }

    private static int indexOfName(String name) {
        // Loops to ALL_OIDS.length because OID_NAMES has the same length.
        for (int i = 0; i < ALL_OIDS.length; i++) {
            if (OID_NAMES[i].equals(name))
                return i;
        }
        throw new IllegalArgumentException();
    }
}
