/*
 * Builds encryptors and decryptors for a chosen crypto provider and returns them with their
 * context already open. Only ZalteVioJCP has a case that builds something. That case constructs
 * the JCP class, opens a certificate or private-key context from the given store parameters, and
 * returns the instance. A null provider, ZalteVioCSP and UnknownCryptoProvider each end in
 * UnknownCryptoProviderException, with a message built from the provider's note.
 */
package ru.ralvotec.crypto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import ru.ralvotec.crypto.impl.decryptor.ZalteVioJCPDecryptor;
import ru.ralvotec.crypto.impl.encryptor.ZalteVioJCPEncryptor;
import ru.ralvotec.crypto.throwable.UnknownCryptoProviderException;

public class EncryptFactory {

	/**
	 * Any key-store, provider, certificate or I/O failure while opening the certificate
	 * propagates. No encryptor is returned in that case, so a returned one always has its
	 * certificate context opened.
	 */
	public static Encryptor makeEncryptor(CryptoProvider cryptoProvider, 
			String certStorePath, 
			String password, 
			String alias) throws 
			KeyStoreException,
			NoSuchProviderException, 
			NoSuchAlgorithmException,
			CertificateException, 
			FileNotFoundException, 
			IOException{
		
		// This check runs before the switch because switching on a null enum throws
		// NullPointerException.
		if (cryptoProvider==null)
			throw new UnknownCryptoProviderException(CryptoProvider.noteForValue(null));
		
		switch(cryptoProvider){
		case ZalteVioJCP:{
			Encryptor encryptor = new ZalteVioJCPEncryptor();
			encryptor.OpenCertificateUsingContext(certStorePath, password, alias);
			return encryptor;	
		}
		
		case ZalteVioCSP:			
			// CSP has a constant but no implementation here, so it fails with the "not supported"
			// message that carries its note.
			throw new UnknownCryptoProviderException(String.format("Криптопровайдер [%s] не поддерживается",CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		default:
			// UnknownCryptoProvider ends here, and the message carries its own note inside the
			// brackets.
			throw new UnknownCryptoProviderException(String.format("Неизвестный криптопровайдер: [%s]", CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		
		}
	}
	
	
	/**
	 * The parameter order differs from makeEncryptor: key store, alias, then password.
	 */
	public static Decryptor makeDecryptor(CryptoProvider cryptoProvider,
			String keyStore,
			String alias,
			String password) throws KeyStoreException,
			NoSuchProviderException,
			NoSuchAlgorithmException,
			CertificateException, 
			FileNotFoundException, 
			IOException, 
			UnrecoverableKeyException{
		
		if (cryptoProvider==null)
			throw new UnknownCryptoProviderException(CryptoProvider.noteForValue(null));
		
		switch(cryptoProvider){
		case ZalteVioJCP:{
			Decryptor decryptor = new ZalteVioJCPDecryptor();
			// The four-argument overload is used with tsaUrl null, so the password is still passed
			// through.
			decryptor.openPKCryptoContext(keyStore, alias, password, null);
			return decryptor;	
		}
		
		
		case ZalteVioCSP:			
			throw new UnknownCryptoProviderException(String.format("Криптопровайдер [%s] не поддерживается",CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		default:
			throw new UnknownCryptoProviderException(String.format("Неизвестный криптопровайдер: [%s]", CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		
		
		}
	}
}
