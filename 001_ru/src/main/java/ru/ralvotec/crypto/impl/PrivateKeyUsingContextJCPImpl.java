/*
 * Opens a private-key context through the JCP provider. It creates a key store of the given type,
 * loads it, and looks up the certificate, private key and chain under one alias, keeping them with
 * a TSA URL for subclasses through protected getters. The static block registers the JCP provider
 * when the class loads, before any getInstance call names it. openPKCryptoContext must succeed
 * before the getters return useful values; the serial-number overload always throws.
 */
package ru.ralvotec.crypto.impl;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import ru.ZalteVio.JCP.JCP;
import ru.ralvotec.crypto.PrivateKeyUsingContext;
import ru.ralvotec.crypto.throwable.CryptoContextNotOpenedException;
import ru.ralvotec.util.throwable.NotImplementedException;

public class PrivateKeyUsingContextJCPImpl implements PrivateKeyUsingContext {
	static {
		Security.addProvider(new JCP());
	}
	private KeyStore keyStore;
	private PrivateKey privateKey;
	private X509Certificate certificate;
	private Certificate[] certificateChain;
	private String tsaUrl;
	/**
	 * Checks store, key and certificate in that order, so the message names the first field that
	 * is missing.
	 */
	protected void checkOpenedCryptoContext() throws CryptoContextNotOpenedException {
		if (keyStore == null) {
			throw new CryptoContextNotOpenedException(
					"Не открыт контекст криптографии");
		}
		if (privateKey == null) {
			throw new CryptoContextNotOpenedException(
					"Хранилище ключей открыто, но не найден закрытый ключ. Возможно контейнер его не содержит, " +
					"или указан не правильный пароль для контейнера");
		}
		if(certificate == null){
			throw new CryptoContextNotOpenedException(
					"Хранилище ключей открыто, но не найден сертификат ключ. Возможно контейнер его не содержит, " +
					"или указан не правильный пароль для контейнера");
		}
	}
	
	@Override
	public void openPKCryptoContext(String keyStore, String alias, String password, String tsaUrl)throws KeyStoreException, UnrecoverableKeyException,NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {
		// The keyStore argument is a store type name passed to getInstance, not a path, and load
		// is given a null stream.
		this.keyStore = KeyStore.getInstance(keyStore, "JCP");
		// A null password loads the store and reads the key with a null char array instead of
		// failing on toCharArray.
		if (password == null){
			this.keyStore.load(null, null);
		}else {
			this.keyStore.load(null, password.toCharArray());
		}
		// The certificate is fetched before the key, so an unknown alias fails with the
		// certificate message and the key is never read.
		this.certificate = (X509Certificate) this.keyStore.getCertificate(alias);
		if (this.certificate == null) {
			throw new CryptoContextNotOpenedException(String.format("Не удалось получить сертификат по алиасу [%s] из хранилища [%s]. Проверьте, существует ли алиас!", alias, keyStore));
		}
		this.privateKey = password == null ? (PrivateKey)this.keyStore.getKey(alias, (char[])null) : (PrivateKey)this.keyStore.getKey(alias, password.toCharArray());
		if (this.privateKey == null) {
			throw new CryptoContextNotOpenedException(String.format("Не удалось получить закрытый ключ по алиасу [%s] из хранилища [%s]. Проверьте, существует ли алиас!", alias, keyStore));
		}
		// The chain is stored as returned, with no null check.
		this.certificateChain = this.keyStore.getCertificateChain(alias);
		this.tsaUrl = tsaUrl;		
		Security.getProviders();	
	}

	@Override
	public void openPKCryptoContext(String certificateSN,
			String password)
			throws KeyStoreException, UnrecoverableKeyException,
			NoSuchAlgorithmException, java.security.cert.CertificateException, IOException, NoSuchProviderException {
		throw new NotImplementedException("OpenCryptoContext по номеру сертификата не реализован");
	}

	protected X509Certificate getCertificate() {
		return certificate;
	}

	protected PrivateKey getPrivateKey() {
		return privateKey;
	}

	protected Certificate[] getCertificateChain() {
		return certificateChain;
	}

	protected String getTsaUrl() {
		return tsaUrl;
	}

}
