/*
 * Adapts the BouncyCastle GOST R 34.11-94 digest to the MessageDigestSpi contract, with the S-box
 * taken from the digest parameters (the default set when none are given). Each engine call
 * forwards to the wrapped digest.
 */
package ru.ZalteVio.JCP.Digest;

import java.security.MessageDigestSpi;

import org.bouncycastle.crypto.digests.GOST3411Digest;

import ru.ZalteVio.JCP.params.DigestParamsSpec;

/**
 * Хэширование по ГОСТ Р 34.11-94 (MessageDigest "GOST3411") с параметрами
 * хэширования по умолчанию; шаг хэширования выполняет BouncyCastle.
 */
public class GostDigest extends MessageDigestSpi implements Cloneable {

    private GOST3411Digest digest;

    public GostDigest() {
        this(DigestParamsSpec.getInstance());
    }

    public GostDigest(DigestParamsSpec params) {
        digest = new GOST3411Digest(params.getSBox());
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        byte[] out = new byte[digest.getDigestSize()];
        // BouncyCastle's doFinal also resets the digest, so the next update starts a new hash.
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    protected void engineReset() {
        digest.reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        GostDigest copy = (GostDigest) super.clone();
        // super.clone copies only the reference, which would leave both objects feeding one
        // digest. Building a new digest from the current one gives the clone its own copy of the
        // hashing state.
        copy.digest = new GOST3411Digest(digest);
        return copy;
    }
}
