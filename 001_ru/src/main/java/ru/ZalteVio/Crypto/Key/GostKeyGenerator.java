/*
 * Generates secret keys. Each generateKey draws 32 random key bytes and an 8-byte IV from a new
 * CPRandom and wraps them, with the chosen parameter set, in a GostSecretKey. Initializing with a
 * spec only picks the parameter set. Initializing with a size only checks that it is 256. The
 * SecureRandom argument is ignored in every init form.
 */
package ru.ZalteVio.Crypto.Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ResourceBundle;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import ru.ZalteVio.Crypto.Starter;
import ru.ZalteVio.JCP.Key.SecretKeySpec;
import ru.ZalteVio.JCP.Random.CPRandom;
import ru.ZalteVio.JCP.Random.RandomInterface;
import ru.ZalteVio.JCP.params.CryptParamsInterface;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.params.GostCipherSpecImpl;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Генератор секретных ключей ГОСТ 28147-89: 256 бит ключа и вектор инициализации.
 */
public class GostKeyGenerator extends KeyGeneratorSpi {

    public static final String BUNDLE_NAME = "ru.ZalteVio.Crypto.Key.resources.key";

    public static final ResourceBundle resource = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Key size in bits; 256 / 8 gives the 32 key bytes drawn in engineGenerateKey.
     */
    public static final int KEY_SIZE = 256;

    /**
     * Null means CryptParamsSpec.getInstance() is used at generation time.
     */
    private CryptParamsInterface params = null;

    public GostKeyGenerator() {
        // Проверить право доступа приложения к методам класса.
        Starter.check(GostKeyGenerator.class);
    }

    /**
     * The supplied random source is not kept; generation always uses CPRandom.
     */
    protected void engineInit(SecureRandom random) {
    }

    /**
     * A GostCipherSpecImpl counts only when its crypt parameters are a CryptParamsInterface. On
     * rejection the error is logged, and the previous params stay in force.
     */
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (spec instanceof CryptParamsInterface) {
            params = (CryptParamsInterface)spec;
        } else if (spec instanceof GostCipherSpecImpl
                   && ((GostCipherSpecImpl)spec).getCryptParameters() instanceof CryptParamsInterface) {
            params = (CryptParamsInterface)((GostCipherSpecImpl)spec).getCryptParameters();
        } else {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(resource.getString("InvPar"));
            JCPLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Any size other than 256 throws; a valid size changes no state.
     */
    protected void engineInit(int keysize, SecureRandom random) {
        if (keysize != KEY_SIZE) {
            throw new InvalidParameterException(resource.getString("InvKeySize"));
        }
    }

    protected SecretKey engineGenerateKey() {
        JCPLogger.enter();
        // A fresh CPRandom on each call, independent of any SecureRandom given to init.
        RandomInterface rand = new CPRandom();
        byte[] key = new byte[KEY_SIZE / 8];
        byte[] iv = new byte[8];
        rand.makeRandom(key, 0, key.length);
        rand.makeRandom(iv, 0, iv.length);
        SecretKey result = new GostSecretKey(new SecretKeySpec(key, iv,
            params == null ? CryptParamsSpec.getInstance() : params));
        // The local key array is wiped once the key object has been built from it.
        java.util.Arrays.fill(key, (byte)0);
        JCPLogger.exit();
        return result;
    }
}
