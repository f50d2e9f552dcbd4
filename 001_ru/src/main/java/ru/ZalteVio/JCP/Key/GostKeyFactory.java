/*
 * Converts between GOST R 34.10-2001 key objects and key specifications. JCP spec objects are
 * wrapped as keys directly, and X.509 encodings are decoded through GostPublicKey. Any other spec
 * or key type ends in an exception, which is logged through JCPLogger before it is thrown.
 */
package ru.ZalteVio.JCP.Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Фабрика ключей подписи ГОСТ Р 34.10-2001: ключи из спецификаций JCP
 * и открытые ключи из кодирования X.509.
 */
public class GostKeyFactory extends KeyFactorySpi {

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        JCPLogger.enter();
        PublicKey result;
        if (keySpec instanceof PublicKeyInterface) {
            result = new GostPublicKey((PublicKeyInterface) keySpec);
        } else if (keySpec instanceof X509EncodedKeySpec) {
            // The GostPublicKey constructor does the decoding and the point check, and it throws
            // InvalidKeySpecException itself for a bad encoding.
            result = new GostPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
        } else {
            InvalidKeySpecException e = new InvalidKeySpecException();
            JCPLogger.thrown(e);
            throw e;
        }
        JCPLogger.exit();
        return result;
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        JCPLogger.enter();
        if (!(keySpec instanceof PrivateKeyInterface)) {
            InvalidKeySpecException e = new InvalidKeySpecException();
            JCPLogger.thrown(e);
            throw e;
        }
        PrivateKey result = new GostPrivateKey((PrivateKeyInterface) keySpec);
        JCPLogger.exit();
        return result;
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        JCPLogger.enter();
        KeySpec result;
        // For a public key, the stored spec object itself is returned when the requested class
        // matches it, and a request for X509EncodedKeySpec gets a fresh encoding instead. For a
        // private key only the requested class is checked before the stored spec is returned.
        if (key instanceof GostPublicKey && PublicKeyInterface.class.isAssignableFrom(keySpec)
                && keySpec.isInstance(((GostPublicKey) key).getSpec())) {
            result = ((GostPublicKey) key).getSpec();
        } else if (key instanceof GostPublicKey && X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
            result = new X509EncodedKeySpec(key.getEncoded());
        } else if (key instanceof GostPrivateKey && PrivateKeyInterface.class.isAssignableFrom(keySpec)) {
            result = ((GostPrivateKey) key).getSpec();
        } else {
            InvalidKeySpecException e = new InvalidKeySpecException();
            JCPLogger.thrown(e);
            throw e;
        }
        JCPLogger.exit();
        return result;
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys of this provider are returned unchanged. A foreign public key in X.509 format is
        // decoded again, and every other key, private keys included, is rejected with the key's
        // string as the message.
        if (key instanceof GostPublicKey || key instanceof GostPrivateKey) {
            return key;
        }
        if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
            try {
                return new GostPublicKey(key.getEncoded());
            } catch (InvalidKeySpecException e) {
                InvalidKeyException ex = new InvalidKeyException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }
        throw new InvalidKeyException(String.valueOf(key));
    }
}
