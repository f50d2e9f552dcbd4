/*
 * Exchange curve parameter sets: the curve lookup is inherited, and only the accepted OIDs differ.
 * indexOf calls the overridden allOids, so an exchange spec rejects signature curve OIDs. Its
 * stored default lives under its own class-name key.
 */
package ru.ZalteVio.JCP.params;

/**
 * Параметры эллиптических кривых обмена ключами (наборы КриптоПро XchA, XchB, RFC 4357).
 */
public class EllipticParamsSpecDH extends EllipticParamsSpec {

    public static final OID OID_EC_XCH_A = new OID("1.2.643.2.2.36.0");
    public static final OID OID_EC_XCH_B = new OID("1.2.643.2.2.36.1");

    private static final OID[] OIDS = {OID_EC_XCH_A, OID_EC_XCH_B};

    protected EllipticParamsSpecDH(OID oid) {
        super(oid);
    }

    public static EllipticParamsSpecDH getInstance() {
        return new EllipticParamsSpecDH(loadDefault(EllipticParamsSpecDH.class, OIDS));
    }

    public static EllipticParamsSpecDH getInstance(OID oid) {
        EllipticParamsSpecDH spec = new EllipticParamsSpecDH(oid);
        spec.indexOf(oid);
        return spec;
    }

    @Override
    protected OID[] allOids() {
        return OIDS;
    }
}
