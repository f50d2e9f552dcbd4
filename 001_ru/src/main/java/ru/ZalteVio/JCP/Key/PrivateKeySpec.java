/*
 * Holds a GOST R 34.10-2001 private scalar d and its algorithm parameters, whose signing part must
 * be elliptic. From d it derives the public point and a shared key-agreement key. Both
 * constructors and every curve-dependent method go through the static domain helper, which
 * PublicKeySpec also uses to check points. doDHPhase multiplies the peer point by UKM·d, hashes
 * the point's coordinates, and passes the 32-byte result, with the UKM as IV, to a new
 * SecretKeySpec. Export permission is only a flag stored here; nothing in this class reads it.
 */
package ru.ZalteVio.JCP.Key;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.math.ec.ECPoint;

import org.bouncycastle.crypto.params.ECDomainParameters;

import ru.ZalteVio.JCP.Random.RandomInterface;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.CryptParamsInterface;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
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
        // Eight bytes beyond the modulus length keep the reduction mod q close to uniform: for a
        // 256-bit q the buffer is 40 bytes (320 bits), about 64 bits wider than q.
        byte[] b = new byte[(q.bitLength() + 7) / 8 + 8];
        // Redraws until d is non-zero, so d always lies in [1, q-1].
        do {
            rand.makeRandom(b, 0, b.length);
            d = new BigInteger(1, b).mod(q);
        } while (d.signum() == 0);
        // Wipes the raw random bytes once d has been taken from them.
        java.util.Arrays.fill(b, (byte) 0);
    }

    /** Ключ с заданным значением d. */
    public PrivateKeySpec(AlgIdInterface params, BigInteger d) throws InvalidKeyException {
        this.params = params;
        // Accepts only 1 <= d <= q-1. A non-positive d fails before domain is consulted; otherwise
        // domain's exception for null or non-elliptic params comes before the upper-bound test.
        if (d.signum() <= 0 || d.compareTo(domain(params).getN()) >= 0) {
            throw new InvalidKeyException(GostPrivateKey.bundle.getString("InvalidPrivate"));
        }
        this.d = d;
    }

    /**
     * Shared with PublicKeySpec. Throws InvalidKeyException for null params or when the signing
     * parameters are not EllipticParamsInterface; otherwise it returns their curve domain (curve,
     * base point G, order n).
     */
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
        // Computes Q = d·G afresh on each call; the point is not validated here, and
        // PublicKeySpec.checkPublic does that on request.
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

    /**
     * K = (UKM * d) * Q, ключ согласования - хэш ГОСТ Р 34.11-94 координат K (по 32 байта, младшим
     * байтом вперёд).
     */
    @Override
    public SecretKeyInterface doDHPhase(PublicKeyInterface publicKey, byte[] ukm) throws KeyManagementException {
        try {
            BigInteger q = domain(params).getN();
            // The UKM bytes arrive least significant first, so reversing them lets BigInteger read
            // them; for example, an 8-byte UKM 01 00 00 00 00 00 00 00 becomes the integer 1.
            byte[] ukmBe = new byte[ukm.length];
            for (int i = 0; i < ukm.length; i++) {
                ukmBe[i] = ukm[ukm.length - 1 - i];
            }
            BigInteger m = new BigInteger(1, ukmBe).multiply(d).mod(q);
            ECPoint k = publicKey.getPoint().multiply(m);
            // Rejects a multiplier that reduces to zero mod q and a result at infinity, because
            // neither gives a usable shared point.
            if (m.signum() == 0 || k.isInfinity()) {
                throw new KeyManagementException(GostPrivateKey.bundle.getString("InvalidPublic"));
            }
            // X then Y, each as 32 little-endian bytes, form the 64-byte hash input.
            byte[] xy = new byte[64];
            littleEndian(k.getX().toBigInteger(), xy, 0);
            littleEndian(k.getY().toBigInteger(), xy, 32);
            GOST3411Digest digest = new GOST3411Digest(GOST28147Engine.getSBox("D-A"));
            digest.update(xy, 0, xy.length);
            byte[] kek = new byte[32];
            digest.doFinal(kek, 0);
            // Falls back to the default cipher parameters when the key's params carry none of the
            // required type.
            CryptParamsInterface crypt = params.getCryptParams() instanceof CryptParamsInterface
                    ? (CryptParamsInterface) params.getCryptParams() : CryptParamsSpec.getInstance();
            return new SecretKeySpec(kek, ukm, crypt);
        } catch (InvalidKeyException e) {
            // Only domain throws InvalidKeyException in this block; it is rewrapped with its cause
            // to fit the interface's declared exception.
            throw (KeyManagementException) new KeyManagementException(e.getMessage()).initCause(e);
        }
    }

    /**
     * Writes the low 32 bytes of v in reverse order. A leading sign byte from toByteArray ends up
     * past index 31 and is skipped, and shorter values leave the upper bytes as they were (zero in
     * a fresh array). For example, v = 0x0102 gives out[off] = 0x02 and out[off+1] = 0x01.
     */
    private static void littleEndian(BigInteger v, byte[] out, int off) {
        byte[] be = v.toByteArray();
        for (int i = 0; i < 32 && i < be.length; i++) {
            out[off + i] = be[be.length - 1 - i];
        }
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
