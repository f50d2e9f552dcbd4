/*
 * Bundles a key algorithm OID with three parameter sets: signature curve, digest and cipher.
 * Constructors check the key OID with indexOf against OIDS, so only the 2001 signature and
 * exchange OIDs pass, and the two 94 OIDs are declared but rejected. The one-OID constructor takes
 * each set's stored default through getInstance(). The four-OID constructor resolves each set by
 * its OID, and an exchange key may also take exchange curves.
 */
package ru.ZalteVio.JCP.params;

/**
 * Идентификатор алгоритма ключа ГОСТ и его параметры подписи (кривая),
 * хэширования и шифрования.
 */
public class AlgIdSpec extends NamedParamsSpec implements AlgIdInterface {

    /** ГОСТ Р 34.10-2001, ключ подписи. */
    public static final OID OID_19 = new OID("1.2.643.2.2.19");
    /** ГОСТ Р 34.10-94, ключ подписи. */
    public static final OID OID_20 = new OID("1.2.643.2.2.20");
    /** ГОСТ Р 34.10-2001, ключ обмена. */
    public static final OID OID_98 = new OID("1.2.643.2.2.98");
    /** ГОСТ Р 34.10-94, ключ обмена. */
    public static final OID OID_99 = new OID("1.2.643.2.2.99");

    /**
     * Only these two pass indexOf; OID_20 and OID_99 throw IllegalArgumentException.
     */
    private static final OID[] OIDS = {OID_19, OID_98};

    private final ParamsInterface signParams;
    private final ParamsInterface digestParams;
    private final ParamsInterface cryptParams;

    /**
     * Параметры по умолчанию для алгоритма ключа.
     * @throws IllegalArgumentException для ключей ГОСТ Р 34.10-94 и неизвестных OID.
     */
    public AlgIdSpec(OID keyOid) {
        // defaultSignParams is evaluated first among the arguments, so an unsupported key OID
        // fails there with a key-specific message before any other set is loaded.
        this(keyOid, defaultSignParams(keyOid), DigestParamsSpec.getInstance(), CryptParamsSpec.getInstance());
    }

    public AlgIdSpec(OID keyOid, OID signOid, OID digestOid, OID cryptOid) {
        this(keyOid, signParams(keyOid, signOid), DigestParamsSpec.getInstance(digestOid),
            CryptParamsSpec.getInstance(cryptOid));
    }

    public AlgIdSpec(OID keyOid, ParamsInterface signParams, ParamsInterface digestParams,
                     ParamsInterface cryptParams) {
        super(keyOid);
        // The result is ignored; the call is made only for its IllegalArgumentException on a key
        // OID outside OIDS. The supplied parameter sets themselves are not checked here.
        indexOf(keyOid);
        this.signParams = signParams;
        this.digestParams = digestParams;
        this.cryptParams = cryptParams;
    }

    /** Ключ подписи ГОСТ Р 34.10-2001 с параметрами по умолчанию. */
    public static AlgIdSpec getDefaultSign() {
        return new AlgIdSpec(OID_19);
    }

    /** Алгоритм ключей обмена по умолчанию. */
    public static OID getDHDefault() {
        return OID_98;
    }

    private static ParamsInterface defaultSignParams(OID keyOid) {
        if (OID_19.equals(keyOid)) {
            return EllipticParamsSpec.getInstance();
        }
        if (OID_98.equals(keyOid)) {
            return EllipticParamsSpecDH.getInstance();
        }
        throw new IllegalArgumentException("Key algorithm is not supported: " + keyOid);
    }

    /**
     * Signature curves are tried first. Only when signOid is not one of them and the key is OID_98
     * are exchange curves tried. An exchange key can therefore take either kind of curve, while
     * OID_19 with an exchange curve OID rethrows the original exception.
     */
    private static ParamsInterface signParams(OID keyOid, OID signOid) {
        try {
            return EllipticParamsSpec.getInstance(signOid);
        } catch (IllegalArgumentException e) {
            if (OID_98.equals(keyOid)) {
                return EllipticParamsSpecDH.getInstance(signOid);
            }
            throw e;
        }
    }

    @Override
    protected OID[] allOids() {
        return OIDS;
    }

    @Override
    public ParamsInterface getSignParams() {
        return signParams;
    }

    @Override
    public ParamsInterface getDigestParams() {
        return digestParams;
    }

    @Override
    public ParamsInterface getCryptParams() {
        return cryptParams;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AlgIdSpec)) {
            return false;
        }
        AlgIdSpec o = (AlgIdSpec) obj;
        return oid.equals(o.oid) && signParams.equals(o.signParams)
            && digestParams.equals(o.digestParams) && cryptParams.equals(o.cryptParams);
    }

    @Override
    public int hashCode() {
        // Only the key and signature parts are hashed. This stays consistent with equals, which
        // requires those two (and more) to match.
        return oid.hashCode() * 31 + signParams.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + oid + " " + signParams.getOID() + " "
            + digestParams.getOID() + " " + cryptParams.getOID();
    }
}
