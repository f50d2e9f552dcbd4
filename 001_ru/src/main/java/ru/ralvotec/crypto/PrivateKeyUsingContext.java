/*
 * Declares how an implementation opens a private key held under an alias in a key store. Both
 * overloads declare the same checked exceptions, including UnrecoverableKeyException for a key
 * that cannot be recovered.
 */
package ru.ralvotec.crypto;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface PrivateKeyUsingContext {
	/**
	 * SignFactory passes its tsaUrl here, which may be null. EncryptFactory.makeDecryptor always
	 * passes null.
	 */
	public void openPKCryptoContext(String keyStore, String alias, String password, String tsaUrl) throws KeyStoreException, UnrecoverableKeyException,
			NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException;

	/**
	 * This overload takes neither a password nor a tsaUrl. Neither factory calls it.
	 */
	public void openPKCryptoContext(String keyStore, String alias) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException, NoSuchProviderException;

}
