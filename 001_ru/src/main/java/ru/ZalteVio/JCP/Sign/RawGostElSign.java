/*
 * Signs or verifies a precomputed 32-byte hash instead of hashing the input. Every update byte is
 * appended to a buffer, and getHash hands the buffer back as the hash. The buffer is emptied on
 * each initSign, each initVerify and each getHash call, so leftover bytes from one operation never
 * reach the next. Any total other than 32 bytes fails with SignatureException.
 */
package ru.ZalteVio.JCP.Sign;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Подпись ГОСТ Р 34.10-2001 готового хэша ("NONEwithGOST3410EL"):
 * данные - 32 байта хэша ГОСТ Р 34.11-94.
 */
public class RawGostElSign extends GostElSign {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream(32);

    public RawGostElSign() {
        this("NONEwithGOST3410EL");
    }

    protected RawGostElSign(String algorithm) {
        super(algorithm);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        data.reset();
        super.engineInitSign(privateKey);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        data.reset();
        super.engineInitVerify(publicKey);
    }

    @Override
    protected void engineUpdate(byte b) {
        data.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    protected byte[] getHash() throws SignatureException {
        byte[] hash = data.toByteArray();
        // The reset comes before the length check, so a wrong-length input (for example 20 or 33
        // bytes) still leaves the buffer empty for the next operation.
        data.reset();
        if (hash.length != 32) {
            throw new SignatureException(resource.getString("InvHashLen"));
        }
        return hash;
    }
}
