/*
 * Wraps a curve point Q and its algorithm parameters as a GOST R 34.10-2001 public key. The
 * constructor stores whatever point it is given. checkPublic is the only validation; it reuses
 * PrivateKeySpec.domain to get the curve, the field prime and the group order.
 */
package ru.ZalteVio.JCP.Key;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.ParamsInterface;

/**
 * Открытый ключ ГОСТ Р 34.10-2001: точка Q = dG.
 */
public class PublicKeySpec implements PublicKeyInterface {

    private final AlgIdInterface params;
    private final ECPoint q;

    public PublicKeySpec(AlgIdInterface params, ECPoint q) {
        this.params = params;
        this.q = q;
    }

    @Override
    public ParamsInterface getParams() {
        return params;
    }

    @Override
    public ECPoint getPoint() {
        return q;
    }

    @Override
    public boolean checkPublic() {
        // Any failure makes the key invalid rather than propagating, including non-elliptic params
        // and a curve that is not a prime-field ECCurve.Fp (ClassCastException).
        try {
            ECDomainParameters domain = PrivateKeySpec.domain(params);
            if (q == null || q.isInfinity() || !domain.getCurve().equals(q.getCurve())) {
                return false;
            }
            java.math.BigInteger p = ((org.bouncycastle.math.ec.ECCurve.Fp) domain.getCurve()).getQ();
            java.math.BigInteger x = q.getX().toBigInteger();
            java.math.BigInteger y = q.getY().toBigInteger();
            java.math.BigInteger a = domain.getCurve().getA().toBigInteger();
            java.math.BigInteger b = domain.getCurve().getB().toBigInteger();
            // y^2 = x^3 + ax + b (mod p), порядок точки - q
            boolean onCurve = y.multiply(y).subtract(x.pow(3).add(a.multiply(x)).add(b)).mod(p).signum() == 0;
            // Besides satisfying the equation, n·Q must be infinity, so Q lies in the subgroup of
            // order n.
            return onCurve && q.multiply(domain.getN()).isInfinity();
        } catch (InvalidKeyException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two keys are equal only when both point and params match. hashCode uses the point alone,
        // which stays consistent with this.
        return obj instanceof PublicKeySpec && q.equals(((PublicKeySpec) obj).q)
            && params.equals(((PublicKeySpec) obj).params);
    }

    @Override
    public int hashCode() {
        return q.hashCode();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
