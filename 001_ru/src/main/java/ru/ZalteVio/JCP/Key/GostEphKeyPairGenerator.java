/*
 * Generates GOST elliptic-curve key pairs that are marked non-exportable. initialize checks the
 * given spec and may store it in the inherited params field. generateKeyPair then makes up to five
 * attempts with one shared CPRandom. Each attempt builds a private key spec from params, marks it
 * with setNotWriteAvailable, derives the public key, and rejects the pair if checkPublic fails.
 */
package ru.ZalteVio.JCP.Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import ru.ZalteVio.JCP.Random.CPRandom;
import ru.ZalteVio.JCP.Random.RandomInterface;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.EllipticParamsInterface;
import ru.ZalteVio.JCP.params.ExportableParameterInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Реализация <code>KeyPairGenerator</code> для неэкспортируемых ключей ГОСТ
 * на эллиптических кривых.
 */
public class GostEphKeyPairGenerator
        extends GostKeyPairGenerator {

    /**
     * Создание генератора неэкспортируемых ключей.
     */
    public GostEphKeyPairGenerator() {
        // The inherited exportable flag starts false; initialize sets it false again and never
        // sets it true.
        this.exportable = false;
    }

    /**
     * Инициализация генератора параметрами для создания ключа.
     *
     * @param params параметры для генерации ключа для реализации
     *               {@link ru.ZalteVio.JCP.params.AlgIdInterface AlgIdInterface}, а также
     *               помеченные как {@link ru.ZalteVio.JCP.params.ExportableParameterInterface не
     *               экспортируемые}.
     * @throws InvalidAlgorithmParameterException
     *          если параметры не являются параметрами ГОСТ, не являются
     *          эллиптическими либо имеют недопустимый идентификатор.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        JCPLogger.enter();
        boolean isOk = false;
        // Any ExportableParameterInterface spec is accepted and forces non-exportable, whatever
        // its own setting. If it is not also an AlgIdInterface, the stored params stay unchanged.
        if (params instanceof ExportableParameterInterface) {
            this.exportable = false;
            isOk = true;
        }

        if (params instanceof AlgIdInterface) {
            AlgIdInterface algIdParams = (AlgIdInterface) params;
            if (algIdParams.getSignParams() instanceof EllipticParamsInterface) {
                // Even with elliptic sign params, these three OIDs are refused. The refusal uses
                // the same NOT_ELLIPTIC_PARAM message as non-elliptic params.
                if (algIdParams.getOID().equals(AlgIdSpec.OID_20) ||
                        algIdParams.getOID().equals(AlgIdSpec.OID_99) ||
                        algIdParams.getOID().equals(AlgIdSpec.OID_98)) {
                    InvalidAlgorithmParameterException e =
                            new InvalidAlgorithmParameterException(GostPrivateKey.bundle.getString(
                                    GostPrivateKey.NOT_ELLIPTIC_PARAM));
                    JCPLogger.error(e.getMessage(), e);
                    throw e;
                }
                // generateKeyPairOnce reads this field on every attempt.
                this.params = algIdParams;
                isOk = true;
            }
            else {
                InvalidAlgorithmParameterException e =
                        new InvalidAlgorithmParameterException(GostPrivateKey.bundle.getString(
                                GostPrivateKey.NOT_ELLIPTIC_PARAM));
                JCPLogger.error(e.getMessage(), e);
                throw e;
            }
        }

        // Only a spec that matches neither interface reaches here, and it is reported as not GOST
        // parameters.
        if (!isOk) {
            InvalidAlgorithmParameterException e =
                    new InvalidAlgorithmParameterException(GostPrivateKey.bundle.getString(
                            GostPrivateKey.NOT_GOST_PARAM));
            JCPLogger.error(e.getMessage(), e);
            throw e;
        }
        JCPLogger.exit();
    }

    /**
     * Генерация пары асимметричных ключей.
     *
     * @return сгенерированная пара ключей.
     */
    @Override
    public KeyPair generateKeyPair() {
        JCPLogger.enter();
        // One random source is created per call and reused across all retries, so a failed attempt
        // does not get a fresh generator.
        RandomInterface rand = new CPRandom();
        KeyPair keyPair = null;
        // До пяти попыток генерации; ошибка последней попытки передаётся дальше.
        for (int i = 0; i < 5; i++) {
            try {
                keyPair = generateKeyPairOnce(rand);
                break;
            }
            catch (KeyManagementException e) {
                // On the fifth failure (i == 4), the exception goes to throwEx. Earlier failures
                // of any of the four caught types are only logged before the loop tries again.
                if (i == 4)
                    throwEx(e);
                else
                    JCPLogger.thrown(e);
            }
            catch (InvalidKeyException e) {
                if (i == 4)
                    throwEx(e);
                else
                    JCPLogger.thrown(e);
            }
            catch (InvalidKeySpecException e) {
                if (i == 4)
                    throwEx(e);
                else
                    JCPLogger.thrown(e);
            }
            catch (InvalidAlgorithmParameterException e) {
                if (i == 4)
                    throwEx(e);
                else
                    JCPLogger.thrown(e);
            }
        }
        JCPLogger.exit();
        return keyPair;
    }

    private KeyPair generateKeyPairOnce(RandomInterface rand)
            throws KeyManagementException,
            InvalidKeyException,
            InvalidKeySpecException,
            InvalidAlgorithmParameterException {
        // The private key is built from the params set by initialize, drawing key material from
        // the shared random source.
        PrivateKeyInterface key_private = new PrivateKeySpec(params, rand);
        // The private spec is locked with setNotWriteAvailable before the public key is derived
        // from it.
        key_private.setNotWriteAvailable();
        PublicKeyInterface key_public = key_private.generatePublic();
        // If the derived public key fails its check, InvalidKeyException counts as a failed
        // attempt and is retried by generateKeyPair.
        if (!key_public.checkPublic())
            throw new InvalidKeyException(GostPrivateKey.bundle.getString("InvalidPublic"));
        // GostPrivateKey's constructor runs checkParams, which accepts only OID_19 or OID_20.
        // Params with any other OID make it throw InvalidKeySpecException, which is also retried.
        return new KeyPair(new GostPublicKey(key_public),
                new GostPrivateKey(key_private));
    }

}
