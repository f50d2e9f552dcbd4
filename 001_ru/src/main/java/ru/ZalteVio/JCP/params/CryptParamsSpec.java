/*
 * Cipher parameter sets selected by OID, each mapped to a BouncyCastle GOST 28147-89 S-box by
 * position. OIDS and SBOX_NAMES are parallel arrays, so entry i of one pairs with entry i of the
 * other.
 */
package ru.ZalteVio.JCP.params;

import org.bouncycastle.crypto.engines.GOST28147Engine;

/**
 * Параметры шифрования ГОСТ 28147-89: наборы КриптоПро A-D и тестовый (RFC 4357).
 */
public class CryptParamsSpec extends NamedParamsSpec implements CryptParamsInterface {

    public static final OID OID_CRYPT_TEST = new OID("1.2.643.2.2.31.0");
    public static final OID OID_CRYPT_A = new OID("1.2.643.2.2.31.1");
    public static final OID OID_CRYPT_B = new OID("1.2.643.2.2.31.2");
    public static final OID OID_CRYPT_C = new OID("1.2.643.2.2.31.3");
    public static final OID OID_CRYPT_D = new OID("1.2.643.2.2.31.4");

    /**
     * Order matters twice: loadDefault falls back to the first entry, and the index from indexOf
     * picks the SBOX_NAMES entry. Adding an OID needs a name at the same position.
     */
    private static final OID[] OIDS = {OID_CRYPT_A, OID_CRYPT_B, OID_CRYPT_C, OID_CRYPT_D, OID_CRYPT_TEST};
    private static final String[] SBOX_NAMES = {"E-A", "E-B", "E-C", "E-D", "E-TEST"};

    private CryptParamsSpec(OID oid) {
        super(oid);
    }

    public static CryptParamsSpec getInstance() {
        return new CryptParamsSpec(loadDefault(CryptParamsSpec.class, OIDS));
    }

    public static CryptParamsSpec getInstance(OID oid) {
        CryptParamsSpec spec = new CryptParamsSpec(oid);
        // An OID outside OIDS throws IllegalArgumentException here, instead of giving a spec whose
        // getSBox would fail later.
        spec.indexOf(oid);
        return spec;
    }

    @Override
    protected OID[] allOids() {
        return OIDS;
    }

    @Override
    public byte[] getSBox() {
        return GOST28147Engine.getSBox(SBOX_NAMES[indexOf(oid)]);
    }
}
