package ru.ZalteVio.JCP.Key;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.crypto.params.ECDomainParameters;

import ru.ZalteVio.JCP.Random.RandomInterface;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.EllipticParamsInterface;
import ru.ZalteVio.JCP.params.ParamsInterface;

/**
 * Закрытый ключ ГОСТ Р 34.10-2001: случайное d из [1, q-1] для кривой параметров.
 */
public class PrivateKeySpec implements PrivateKeyInterface {

    private final AlgIdInterface params;
    private BigInteger d;
    private boolean writeAvailable = true;

    /**
     * Новый ключ от датчика rand.
     * @throws InvalidKeyException если параметры подписи не эллиптические.
     */
    public PrivateKeySpec(AlgIdInterface params, RandomInterface rand) throws InvalidKeyException {
        this.params = params;
        BigInteger q = domain(params).getN();
        byte[] b = new byte[(q.bitLength() + 7) / 8 + 8];
        do {
            rand.makeRandom(b, 0, b.length);
            d = new BigInteger(1, b).mod(q);
        } while (d.signum() == 0);
        java.util.Arrays.fill(b, (byte) 0);
    }

    /** Ключ с заданным значением d. */
    public PrivateKeySpec(AlgIdInterface params, BigInteger d) throws InvalidKeyException {
        this.params = params;
        if (d.signum() <= 0 || d.compareTo(domain(params).getN()) >= 0) {
            throw new InvalidKeyException(GostPrivateKey.bundle.getString("InvalidPrivate"));
        }
        this.d = d;
    }

    static ECDomainParameters domain(AlgIdInterface params) throws InvalidKeyException {
        if (params == null || !(params.getSignParams() instanceof EllipticParamsInterface)) {
            throw new InvalidKeyException(GostPrivateKey.bundle.getString(GostPrivateKey.NOT_ELLIPTIC_PARAM));
        }
        return ((EllipticParamsInterface) params.getSignParams()).getDomainParameters();
    }

    @Override
    public ParamsInterface getParams() {
        return params;
    }

    @Override
    public PublicKeyInterface generatePublic() throws InvalidKeyException {
        return new PublicKeySpec(params, domain(params).getG().multiply(d));
    }

    @Override
    public void setNotWriteAvailable() {
        writeAvailable = false;
    }

    @Override
    public boolean isWriteAvailable() {
        return writeAvailable;
    }

    @Override
    public BigInteger getValue() {
        return d;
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
