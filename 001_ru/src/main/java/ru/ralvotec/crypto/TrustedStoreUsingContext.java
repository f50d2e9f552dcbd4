package ru.ralvotec.crypto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * Used by Verifier, so the root store its chain checks rely on can be replaced at runtime.
 */
public interface TrustedStoreUsingContext
{
    /**
     * Переоткрыть доверенное хранилище сертификатов в этом криптоконтексте.
     *
     * @param storeType - тип хранилища.
     * @param storeUrl  - путь к хранилищу.
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     */
    void openTrustedRootStoreCryptoContext(String storeType,
                                           String storeUrl)
            throws NoSuchAlgorithmException,
            CertificateException,
            FileNotFoundException,
            IOException,
            KeyStoreException, NoSuchProviderException;
}
