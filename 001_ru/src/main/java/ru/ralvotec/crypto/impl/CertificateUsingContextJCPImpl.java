/*
 * Abstract base that opens a personal certificate store from a file through the JCP provider and
 * keeps one certificate chosen by alias, for subclasses to read through protected getters.
 * OpenCertificateUsingContext must run before the getters return anything.
 */
package ru.ralvotec.crypto.impl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import ru.ralvotec.crypto.CertificateUsingContext;
import ru.ralvotec.crypto.throwable.CryptoContextNotOpenedException;

public abstract class CertificateUsingContextJCPImpl implements CertificateUsingContext {
	
	private KeyStore personalCertStore;
	private X509Certificate certificate;
	
	/**
	 * Throws only when no store has been loaded; a loaded store whose certificate is null still
	 * passes.
	 */
	protected void checkCertCryptoContext(){
		if (personalCertStore == null) {
			throw new CryptoContextNotOpenedException("Не открыт контекст криптографии");
		}
	}

	@Override
	public void OpenCertificateUsingContext(String CertStorePath,
			String password, String alias) throws KeyStoreException,
			NoSuchProviderException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		personalCertStore = KeyStore
		.getInstance("CertStore", "JCP");

		FileInputStream certStoreStream = new FileInputStream(CertStorePath);
		try {
			personalCertStore.load(certStoreStream,
			password.toCharArray());
		} finally {
			// Closing in finally releases the file whether load succeeds or throws.
			certStoreStream.close();
		}
		// KeyStore.getCertificate returns null for an unknown alias, so certificate can stay null
		// without any error here.
		certificate = (X509Certificate) personalCertStore.getCertificate(alias);

	}

	protected KeyStore getPersonalCertStore() {
		return personalCertStore;
	}

	protected X509Certificate getCertificate() {
		return certificate;
	}

}
