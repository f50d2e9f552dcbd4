/*
 * Loads a file-based JCP store of trusted root certificates and checks that a given certificate
 * chains up to one of them with PKIX path building and validation. The open call turns every alias
 * into a TrustAnchor and also keeps a plain list of the same certificates. checkCertificateChain
 * reuses both collections and adds the checked certificate to that list, so the open call must
 * come first and every check on one instance changes the same list.
 */
package ru.ralvotec.crypto.impl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ZalteVio.JCP.JCP;
import ru.ralvotec.crypto.TrustedStoreUsingContext;
import ru.ralvotec.crypto.throwable.CryptoContextNotOpenedException;

public class TrustedStoreUsingContextJCPImpl implements
		TrustedStoreUsingContext {
	static {
		Security.addProvider(new JCP());
	}
	private KeyStore trustedRootCertStore;
	private List trustedRootCerts;
	private Set trustAnchors;

	protected void checkOpenedCryptoContext() {
		if (trustedRootCertStore == null) {
			throw new CryptoContextNotOpenedException(
					"Не открыт контекст криптографии");
		}
	}

	@Override
	public void openTrustedRootStoreCryptoContext(
			String trustedCertsStorePath,
			String trustedCertsStorePassword) throws NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException,
			KeyStoreException, NoSuchProviderException {

		trustedRootCertStore = KeyStore.getInstance("CertStore",
				"JCP");
		// A provider reporting version 0 is treated as absent and raised as
		// NoSuchProviderException before the file is opened.
		if (trustedRootCertStore != null
				&& trustedRootCertStore.getProvider() != null && trustedRootCertStore.getProvider().getVersion()==0d)
			{throw new NoSuchProviderException(String.format( "Криптопровайдер \"%s\" не найден.", "JCP"));}
		 
		FileInputStream trustedCertsStream = new FileInputStream(trustedCertsStorePath);
		try {
			trustedRootCertStore.load(trustedCertsStream,
					trustedCertsStorePassword.toCharArray());
		} finally {
			trustedCertsStream.close();
		}
		
		
		//сохраним в виде TrustAnchors
		trustAnchors = new HashSet();
		// Each alias becomes a TrustAnchor with no name constraints; the cast expects every entry
		// to hold an X509 certificate.
		Enumeration lst = trustedRootCertStore.aliases();
		while (lst.hasMoreElements()) {
			String e = (String) lst.nextElement();
			TrustAnchor ta = new TrustAnchor((X509Certificate) trustedRootCertStore.getCertificate(e), null);
			trustAnchors.add(ta);
		}
		//а также сохраним просто список всех сертификатов, включая корневой
		trustedRootCerts = new ArrayList(trustAnchors.size()+1);
		// aliases() is called again because the first Enumeration has been used up.
		lst = trustedRootCertStore.aliases();
		while (lst.hasMoreElements()) {
			String e = (String) lst.nextElement();
			trustedRootCerts.add((X509Certificate) trustedRootCertStore.getCertificate(e));
		}

	}
	public X509Certificate checkCertificateChain(X509Certificate checkedCert, boolean enableRevocation)
			throws IOException, KeyStoreException, NoSuchProviderException,
			java.security.cert.CertificateException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, CertPathBuilderException,
			CertPathValidatorException {
		// After the guard, the checked certificate is put in the slot at index
		// trustAnchors.size(). The first call appends it and later calls overwrite it, so the list
		// does not grow. Example: with 3 anchors and 3 listed certificates, the first call adds
		// index 3 and the next call replaces it.
		checkOpenedCryptoContext();
		//поместим проверяемый сертификат в конец списка сертификатов
		if(trustedRootCerts.size()==trustAnchors.size()) 
			  trustedRootCerts.add(checkedCert);
		else trustedRootCerts.set(trustAnchors.size(), checkedCert);
		
		//Создадим хранилище из списка сертификатов
		CollectionCertStoreParameters par = new CollectionCertStoreParameters(trustedRootCerts);
		// The Collection store lets the builder find intermediates and the target among the listed
		// certificates.
		CertStore store = CertStore.getInstance("Collection", par);
		
		//Зададим параметры 
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(checkedCert);			//Проверяемый сертификат
		
		
		/* Параметры построения пути PKIX от доверенных корневых сертификатов */
		PKIXBuilderParameters params = new PKIXBuilderParameters(
				trustAnchors, new X509CertSelector());
		params.addCertStore(store);							//Хранилище сертификатов
		// The target selector matches only the checked certificate; the empty selector given to
		// the constructor adds no constraint.
		params.setTargetCertConstraints(selector);
		params.setSigProvider(null);
		// Revocation stays off while building and is switched to enableRevocation only for
		// validation, on the same params object.
		params.setRevocationEnabled(false);
		
		//Стоит взять первый попавшийся путь на доверенный сертификат из проверяемого
		CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");	//PKIX	Тип PKI
		PKIXCertPathBuilderResult res = (PKIXCertPathBuilderResult)cpb.build(params);
		CertPath cp = res.getCertPath();
		//Теперь проверяем построенный путь
		CertPathValidator cpv = CertPathValidator.getInstance("PKIX"); //PKIX	Тип PKI
		params.setRevocationEnabled(enableRevocation);  //проверка отзыва включается по запросу вызывающего
		cpv.validate(cp, params);
		
		// Returns the trusted root at which the built path ends.
		return res.getTrustAnchor().getTrustedCert();

	}

}
