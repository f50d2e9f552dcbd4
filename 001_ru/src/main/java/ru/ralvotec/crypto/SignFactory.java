/*
 * Creates signers and verifiers for a chosen crypto provider. Both makeSigner overloads go through
 * createSigner, which opens the private key on a new ZalteVioJCPSigner, optionally with a
 * timestamp-service URL. One makeVerifier opens a trusted-root store before returning. The other
 * returns a verifier with no store opened. As in EncryptFactory, null, ZalteVioCSP and
 * UnknownCryptoProvider each end in UnknownCryptoProviderException.
 */
package ru.ralvotec.crypto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import ru.ralvotec.crypto.impl.signer.ZalteVioJCPSigner;
import ru.ralvotec.crypto.impl.verifier.ZalteVioJCPVerifier;
import ru.ralvotec.crypto.throwable.UnknownCryptoProviderException;

public class SignFactory {
	
	public static Signer makeSigner(CryptoProvider cryptoProvider, 
			String keyStore,
			String alias, 
			String password) throws UnrecoverableKeyException, 
									KeyStoreException,
									NoSuchAlgorithmException, 
									CertificateException, 
									NoSuchProviderException, 
									IOException{
		
		// This overload passes null as tsaUrl.
		return createSigner(cryptoProvider, keyStore, alias, password, null);
		
	}

	public static Signer makeSigner(CryptoProvider cryptoProvider, 
			String keyStore,
			String alias, 
			String password,
			String tsaUrl) throws UnrecoverableKeyException, 
									KeyStoreException,
									NoSuchAlgorithmException, 
									CertificateException, 
									NoSuchProviderException, 
									IOException{
		
		// Same as the four-argument overload, except that tsaUrl is forwarded to
		// openPKCryptoContext.
		return createSigner(cryptoProvider, keyStore, alias, password, tsaUrl);
		
	}
	

	/**
	 * Both makeSigner overloads use this one switch, so the null check and the error messages for
	 * both live in a single place.
	 */
	private static Signer createSigner(CryptoProvider cryptoProvider, 
			String keyStore,
			String alias, 
			String password,
			String tsaUrl) throws UnrecoverableKeyException, 
									KeyStoreException,
									NoSuchAlgorithmException, 
									CertificateException, 
									NoSuchProviderException, 
									IOException{
		if (cryptoProvider==null)
			throw new UnknownCryptoProviderException(CryptoProvider.noteForValue(null));
		
		switch(cryptoProvider){
		case ZalteVioJCP:{
			ZalteVioJCPSigner signer = new ZalteVioJCPSigner();
			// If opening fails, the exception propagates and the signer is dropped. A signer that
			// is returned always has its key context open.
			signer.openPKCryptoContext(keyStore, alias, password, tsaUrl);
			return signer;	
		}
		
		case ZalteVioCSP:			
			throw new UnknownCryptoProviderException(String.format("Криптопровайдер [%s] не поддерживается",CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		default:
			// UnknownCryptoProvider has no case and ends here.
			throw new UnknownCryptoProviderException(String.format("Неизвестный криптопровайдер: [%s]", CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		
		}
	}


	/**
	 * Opens the trusted root certificate store at the given path with its password. Any failure
	 * propagates instead of returning a verifier.
	 */
	public static Verifier makeVerifier(CryptoProvider cryptoProvider, 
			String trustedCertsStorePath, 
			String trustedCertsStorePassword
			) throws 
				NoSuchAlgorithmException, 
				CertificateException, 
				FileNotFoundException, 
				KeyStoreException, 
				NoSuchProviderException, 
				IOException{

		if (cryptoProvider==null)
			throw new UnknownCryptoProviderException(CryptoProvider.noteForValue(null));
		
		switch(cryptoProvider){
		case ZalteVioJCP:{
			ZalteVioJCPVerifier verifier = new ZalteVioJCPVerifier();
			verifier.openTrustedRootStoreCryptoContext(trustedCertsStorePath, trustedCertsStorePassword);
			return verifier;	
		}
		
		case ZalteVioCSP:			
			throw new UnknownCryptoProviderException(String.format("Криптопровайдер [%s] не поддерживается",CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		default:
			throw new UnknownCryptoProviderException(String.format("Неизвестный криптопровайдер: [%s]", CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		
		}
	}


	/**
	 * Declares no checked exceptions because it opens nothing. The returned verifier has no
	 * trusted-root store opened by this method.
	 */
	public static Verifier makeVerifier(CryptoProvider cryptoProvider) {
		if (cryptoProvider==null)
			throw new UnknownCryptoProviderException(CryptoProvider.noteForValue(null));
		
		switch(cryptoProvider){
		case ZalteVioJCP:{
			// The verifier is returned as constructed, without openTrustedRootStoreCryptoContext
			// being called.
			return new ZalteVioJCPVerifier();
		}
		
		case ZalteVioCSP:			
			throw new UnknownCryptoProviderException(String.format("Криптопровайдер [%s] не поддерживается",CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		default:
			throw new UnknownCryptoProviderException(String.format("Неизвестный криптопровайдер: [%s]", CryptoProvider.noteForValue(	cryptoProvider.getValue()	)));
		
		}
		
		
	}
	
}
