/*
 * Pairs an IV with a cipher parameter set. The byte-array constructors wrap the IV, and the OID
 * constructor resolves the set through CryptParamsSpec, which throws IllegalArgumentException for
 * an unknown OID.
 */
package ru.ZalteVio.JCP.params;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Параметры шифрования ГОСТ 28147-89: вектор инициализации и набор параметров (узлы замены).
 */
public class GostCipherSpecImpl implements AlgorithmParameterSpec {

    private final IvParameterSpec iv;
    private final ParamsInterface params;

    public GostCipherSpecImpl(IvParameterSpec ivps, ParamsInterface pi) {
        this.iv = ivps;
        this.params = pi;
    }

    public GostCipherSpecImpl(byte[] lbData, ParamsInterface pi) {
        // A null IV array is kept as a null IvParameterSpec, so callers may omit the IV and
        // getIvParameters then returns null.
        this(lbData == null ? null : new IvParameterSpec(lbData), pi);
    }

    public GostCipherSpecImpl(byte[] lbData, OID paramsOID) {
        this(lbData, CryptParamsSpec.getInstance(paramsOID));
    }

    public IvParameterSpec getIvParameters() {
        return iv;
    }

    public ParamsInterface getCryptParameters() {
        return params;
    }
}
