/*
 * Same raw-hash signature as the parent, with one change to the signature bytes. They pass through
 * Array.invByteOrderB after signing and through Array.invByteOrder before verification; nothing
 * else differs from the parent.
 */
package ru.ZalteVio.JCP.Sign;

import java.security.SignatureException;

import ru.ZalteVio.JCP.tools.Array;

/**
 * Подпись готового хэша в формате ZalteVioSignature ("NONEwithZalteVioSignature"):
 * байты подписи в обратном порядке.
 */
public class RawZalteVioSign extends RawGostElSign {

    public RawZalteVioSign() {
        super("NONEwithZalteVioSignature");
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return Array.invByteOrderB(super.engineSign());
    }

    @Override
    protected boolean engineVerify(byte[] sig, int offset, int len) throws SignatureException {
        // Needs at least 64 bytes, both by len and by what is left in sig after offset; only the
        // first 64 are used, so any extra bytes are ignored. Array.invByteOrder only ever gets the
        // local copy, so the caller's sig array is not handed on.
        if (len < 64 || sig.length - offset < 64) {
            throw new SignatureException(resource.getString("InvSigLen"));
        }
        byte[] signature = new byte[64];
        System.arraycopy(sig, offset, signature, 0, 64);
        Array.invByteOrder(signature);
        return super.engineVerify(signature, 0, signature.length);
    }
}
