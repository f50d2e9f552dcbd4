/*
 * Declares the step that binds an implementation to one certificate, found by alias in a store
 * opened by path and password.
 */
package ru.ralvotec.crypto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public interface CertificateUsingContext {
	/**
	 * EncryptFactory calls this right after it constructs an encryptor.
	 */
	public void OpenCertificateUsingContext(String certStorePath, String password, String alias) throws KeyStoreException,
			NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException;
}
