/*
 * Gives plain GostCipher the same init adaptation as GostJCE1KCipher: missing IV parameters are
 * filled from the key's spec before the four-argument init of the superclass runs. There is no
 * per-1024-byte key change, and serialization is refused.
 */
package ru.ZalteVio.Crypto.Cipher;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

import ru.ZalteVio.Crypto.Key.GostAgreeKey;
import ru.ZalteVio.Crypto.Key.GostSecretKey;
import ru.ZalteVio.JCP.params.CryptParamsInterface;
import ru.ZalteVio.JCP.params.GostCipherSpecImpl;
import ru.ZalteVio.JCP.tools.Array;

public class GostJCECipher extends GostCipher {
    public GostJCECipher() {
    }

    public void engineInit(
        int opmode,
        Key key,
        SecureRandom random
    ) throws InvalidKeyException {
        // The IV is read from the key. A parameter error from the superclass is rethrown as an
        // InvalidKeyException that keeps the cause.
        IvParameterSpec ivParams = makeIvSpec(opmode, key);
        try {
            super.engineInit(opmode, key, ivParams, random);
        } catch(InvalidAlgorithmParameterException e) {
            InvalidKeyException ike = new InvalidKeyException(e.toString());
            ike.initCause(e);
            throw ike;
        }
    }

    public void engineInit(
        int opmode,
        Key key,
        AlgorithmParameterSpec params,
        SecureRandom random
    ) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // When params is null, only an IV derived from the key is passed. That IV may itself be
        // null outside encrypt and wrap.
        if (params == null)
            params = makeIvSpec(opmode, key);
        if (params instanceof CryptParamsInterface)
            params = new GostCipherSpecImpl(makeIvSpec(opmode, key),
                (CryptParamsInterface)params);
        // Keeps the caller's crypt parameters and only adds the missing IV.
        if (params instanceof GostCipherSpecImpl &&
            ((GostCipherSpecImpl)params).getIvParameters() == null)
            params = new GostCipherSpecImpl(makeIvSpec(opmode, key),
                ((GostCipherSpecImpl)params).getCryptParameters());
        super.engineInit(opmode, key, params, random);
    }

    private IvParameterSpec makeIvSpec(
        int opmode,
        Key key
    ) throws InvalidKeyException {
        byte[] iv = null;
        // The IV is copied out of the key's spec only for encryption, or for wrapping when the key
        // is not a GostAgreeKey. Every other case yields null.
        if (opmode == 1 || (!((key instanceof GostAgreeKey)) &&
        		(opmode == 3)))
            iv = Array.toByteArray(GostSecretKey.cloneSpec(key).getIV());
        return iv == null ? null : new IvParameterSpec(iv);
        
    }

    /**
     * Instances cannot be written out or read back through Java serialization.
     */
    protected Object writeReplace()throws ObjectStreamException {
        throw new NotSerializableException();
    }

    protected Object readResolve() throws ObjectStreamException {
        throw new NotSerializableException();
    }
}
