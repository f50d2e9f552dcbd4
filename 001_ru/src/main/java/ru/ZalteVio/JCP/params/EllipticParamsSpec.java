/*
 * Signature curve parameter sets chosen by OID. The spec holds only the OID, and
 * getDomainParameters looks the curve up among BouncyCastle's named GOST curves on every call,
 * caching nothing. The constructor is protected and allOids is overridable, so the exchange-curve
 * subclass reuses everything else with its own OID list.
 */
package ru.ZalteVio.JCP.params;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Параметры эллиптических кривых подписи ГОСТ Р 34.10-2001 (наборы КриптоПро A, B, C,
 * RFC 4357); кривые берутся из BouncyCastle.
 */
public class EllipticParamsSpec extends NamedParamsSpec implements EllipticParamsInterface {

    public static final OID OID_EC_A = new OID("1.2.643.2.2.35.1");
    public static final OID OID_EC_B = new OID("1.2.643.2.2.35.2");
    public static final OID OID_EC_C = new OID("1.2.643.2.2.35.3");

    /**
     * The first entry is the fallback default when no valid default is stored.
     */
    private static final OID[] OIDS = {OID_EC_A, OID_EC_B, OID_EC_C};

    protected EllipticParamsSpec(OID oid) {
        super(oid);
    }

    public static EllipticParamsSpec getInstance() {
        return new EllipticParamsSpec(loadDefault(EllipticParamsSpec.class, OIDS));
    }

    public static EllipticParamsSpec getInstance(OID oid) {
        EllipticParamsSpec spec = new EllipticParamsSpec(oid);
        spec.indexOf(oid);
        return spec;
    }

    @Override
    protected OID[] allOids() {
        return OIDS;
    }

    @Override
    public ECDomainParameters getDomainParameters() {
        // The OID reaches BouncyCastle through its dotted string form.
        return ECGOST3410NamedCurves.getByOID(new DERObjectIdentifier(oid.toString()));
    }
}
