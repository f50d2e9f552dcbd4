/*
 * Digest parameter sets chosen by OID. The only per-set data is the S-box, taken from
 * BouncyCastle: the test OID gets its own table, and the only other accepted OID, the CryptoPro
 * one, gets the other.
 */
package ru.ZalteVio.JCP.params;

import org.bouncycastle.crypto.engines.GOST28147Engine;

/**
 * Параметры хэширования ГОСТ Р 34.11-94: набор КриптоПро (RFC 4357) и тестовый.
 */
public class DigestParamsSpec extends NamedParamsSpec {

    public static final OID OID_HASH_CRYPTOPRO = new OID("1.2.643.2.2.30.1");
    public static final OID OID_HASH_TEST = new OID("1.2.643.2.2.30.0");

    private static final OID[] OIDS = {OID_HASH_CRYPTOPRO, OID_HASH_TEST};

    private DigestParamsSpec(OID oid) {
        super(oid);
    }

    /**
     * Without an argument, the set stored in preferences is used, falling back to
     * OID_HASH_CRYPTOPRO, which is first in OIDS.
     */
    public static DigestParamsSpec getInstance() {
        return new DigestParamsSpec(loadDefault(DigestParamsSpec.class, OIDS));
    }

    public static DigestParamsSpec getInstance(OID oid) {
        DigestParamsSpec spec = new DigestParamsSpec(oid);
        spec.indexOf(oid);
        return spec;
    }

    @Override
    protected OID[] allOids() {
        return OIDS;
    }

    /** Таблица замен шага хэширования. */
    public byte[] getSBox() {
        return GOST28147Engine.getSBox(oid.equals(OID_HASH_TEST) ? "D-TEST" : "D-A");
    }
}
