/*
 * Generates GOST R 34.10-2001 signature key pairs. Construction checks access through Starter and
 * sets the default signature parameters. initialize may replace them with another elliptic
 * signature set. generateKeyPair derives a private key from a new CPRandom and then derives the
 * public key from it, and failures during generation come out as ProviderException.
 */
package ru.ZalteVio.JCP.Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import ru.ZalteVio.JCP.Random.CPRandom;
import ru.ZalteVio.JCP.Random.RandomInterface;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.EllipticParamsInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.Starter;

/**
 * Реализация <code>KeyPairGenerator</code> для ключей подписи ГОСТ Р 34.10-2001.
 * Создание генератора проверяет право приложения на работу с ключами (лицензию).
 */
public class GostKeyPairGenerator extends KeyPairGeneratorSpi {

    /** Параметры создаваемых ключей. */
    protected AlgIdInterface params;

    /** Можно ли экспортировать созданный закрытый ключ. */
    protected boolean exportable = true;

    public GostKeyPairGenerator() {
        // Проверить право доступа приложения к методам класса.
        Starter.check(GostKeyPairGenerator.class);
        params = AlgIdSpec.getDefaultSign();
    }

    /** Генератор ключей с заданными параметрами (ключи обмена). */
    protected GostKeyPairGenerator(AlgIdInterface params) {
        Starter.check(GostKeyPairGenerator.class);
        this.params = params;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // Only 512 is accepted, and even then nothing changes because the parameters stay as they
        // were set. For example, initialize(256, r) throws InvalidParameterException.
        if (keysize != 512) {
            throw new java.security.InvalidParameterException(String.valueOf(keysize));
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // The SecureRandom is ignored; generateKeyPair always draws from a new CPRandom.
        initialize(params);
    }

    /**
     * @throws InvalidAlgorithmParameterException если параметры не эллиптические параметры ключа подписи.
     */
    public void initialize(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        JCPLogger.enter();
        // All three conditions must hold: the spec is an AlgIdInterface, its signature parameters
        // are elliptic, and its OID equals AlgIdSpec.OID_19. Otherwise the stored parameters are
        // kept, and the exception is logged and thrown.
        if (!(params instanceof AlgIdInterface)
                || !(((AlgIdInterface) params).getSignParams() instanceof EllipticParamsInterface)
                || !((AlgIdInterface) params).getOID().equals(AlgIdSpec.OID_19)) {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
                    GostPrivateKey.bundle.getString(GostPrivateKey.NOT_ELLIPTIC_PARAM));
            JCPLogger.error(e.getMessage(), e);
            throw e;
        }
        this.params = (AlgIdInterface) params;
        JCPLogger.exit();
    }

    @Override
    public KeyPair generateKeyPair() {
        JCPLogger.enter();
        KeyPair pair = null;
        try {
            RandomInterface rand = new CPRandom();
            PrivateKeyInterface key = new PrivateKeySpec(params, rand);
            // A non-exportable key is marked before its public key is derived, so the private key
            // placed in the pair carries the mark.
            if (!exportable) {
                key.setNotWriteAvailable();
            }
            PublicKeyInterface pub = key.generatePublic();
            // If the derived public key fails its own check, no pair is returned.
            if (!pub.checkPublic()) {
                throw new InvalidKeyException(GostPrivateKey.bundle.getString("InvalidPublic"));
            }
            pair = new KeyPair(new GostPublicKey(pub), new GostPrivateKey(key));
        } catch (InvalidKeyException | InvalidKeySpecException e) {
            // throwEx always throws, so on failure the exit log and the return below are never
            // reached, and a null pair is never returned.
            throwEx(e);
        }
        JCPLogger.exit();
        return pair;
    }

    /** Сообщает об ошибке генерации исключением ProviderException. */
    protected void throwEx(Exception e) {
        ProviderException ex = new ProviderException(e.getMessage());
        ex.initCause(e);
        JCPLogger.error(ex.getMessage(), ex);
        throw ex;
    }
}
