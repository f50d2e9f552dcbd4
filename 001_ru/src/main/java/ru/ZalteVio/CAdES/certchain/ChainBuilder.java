/*
 * Builds an ordered X.509 certificate chain for the certificate named by an issuer and serial
 * number, from a supplied certificate set plus a static pool of trusted certificates. buildChain
 * picks out the end certificate and hands the rest to buildPath. buildPath sorts them into trust
 * anchors and intermediates, then calls buildPkixResult to run the PKIX path builder of a fixed
 * provider. The result lists the end certificate first and the trust anchor last. The checkDate
 * field, set by subclasses, fixes the date at which validity is judged, and revocation is never
 * checked here.
 */
package ru.ZalteVio.CAdES.certchain;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.x509.IssuerSerial;

import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.Platform;

class ChainBuilder {
	/**
	 * Shared by every instance, and filled by the subclass's static loader. Each entry is offered
	 * as a trust anchor in buildPath, alongside the roots found in the caller's set.
	 */
	protected static final Collection trustedCerts = new ArrayList();

	/**
	 * Read once at class load. When true, buildPkixResult also turns self-issued certificates in
	 * the store into anchors.
	 */
	protected static final boolean ibmJvm = Platform.isIbm;

	/**
	 * Дата для построения(проверки) цепочки сертификатов.
	 */
	protected Date checkDate = null;

	/**
	 * Построение цепочки.
	 * 
	 * @param sid
	 *            Issuer и SerialNumber результирующего сертификата цепочки.
	 * @param certs
	 *            набор сертификатов, из которого ищется результирующий.
	 * 
	 * @return цепочка сертификатов.
	 */
	protected final Collection buildChain(IssuerSerial sid, Collection certs,
			String sigProvider) throws CAdESException {
		// набор сертификатов, который будет использоваться для построения
		// цепочки
		Collection chainCertSet = new ArrayList();
		// Working copy, so removing the end certificate below leaves the caller's collection
		// untouched.
		chainCertSet.addAll(certs);

		// конечный сертификат
		X509Certificate endCert = new CertChainFinder(certs).findByIssuerSerial(sid);
		// Taken out of the candidates so the split in buildPath never classes it as an anchor or
		// intermediate. buildPkixResult puts it back into the store itself.
		chainCertSet.remove(endCert);

		// формирование цепочки для подписчика
		JCPLogger.subTrace("%%% Build a certificate chain for the certificate: sn "
				+ endCert.getSerialNumber().toString(16)
				+ " issued by "
				+ endCert.getIssuerDN() + " ... %%%");
		Collection chain = buildPath(endCert, chainCertSet, sigProvider);
		if (chain == null)
			throw new CAdESException(CAdESException.ecCertificateChainIsNull);
		JCPLogger.subTrace("%%% Certificate chain is built %%%");

		return chain;
	}

	/**
	 * Построение цепочки сертификатов.
	 * 
	 * @param end
	 *            конечный сертификат.
	 * @param interm
	 *            набор сертификатов, из которого ищется цепочка для end.
	 * @return цепочка сертификатов.
	 */
	private Collection buildPath(X509Certificate end, Collection interm,
			String sigProvider) throws CAdESException {

		Collection cpReturn = new ArrayList();

		try {
			// A root end certificate needs no path, so the chain is that certificate alone.
			if (CertChainFinder.isRoot(end, sigProvider)) {
				cpReturn.add(end);

				return cpReturn;
			}

			Set anchors = new HashSet();

			// доверенные сертификаты
			anchors.addAll(trustedCerts);

			Set tempInterm = new HashSet();

			// разбиение набора на корневые и промежуточные сертификаты
			for (Iterator it = interm.iterator(); it.hasNext();) {
				X509Certificate cert = (X509Certificate) it.next();

				// Any certificate the finder judges to be a root becomes an anchor, so the built
				// path may end at a root that is not in trustedCerts.
				if (CertChainFinder.isRoot(cert, sigProvider)) {
					anchors.add(cert);
				} else {
					tempInterm.add(cert);
				}
			}

			PKIXCertPathBuilderResult bres = buildPkixResult(end, anchors,
					tempInterm, sigProvider);

			CertPath cp = bres.getCertPath();

			JCPLogger.subTrace("Built chain contains the following certificates: ");
			// результат
			int count = 0;
			// The builder's path runs from the end certificate toward the anchor but leaves the
			// anchor out. Example: end E issued by I, issued by trusted R, gives path [E, I].
			// Appending the anchor below yields [E, I, R].
			for (Iterator i = cp.getCertificates().iterator(); i.hasNext();) {
				X509Certificate c = (X509Certificate) i.next();
				JCPLogger.subTrace("[" + ++count + "] certificate" + "\n\tserial number: "
						+ c.getSerialNumber().toString(16) + "\n\tsubject: "
						+ c.getSubjectDN() + "\n\tissuer: " + c.getIssuerDN());

				cpReturn.add(c);
			}

			// добавляем сертификат точки доверия
			TrustAnchor ta = bres.getTrustAnchor();
			if (ta != null) {
				X509Certificate c = ta.getTrustedCert();

				if (c != null) {
					JCPLogger.subTrace("[T] Trusted certificate of chain "
							+ "\n\tserial number: "
							+ c.getSerialNumber().toString(16)
							+ "\n\tsubject: " + c.getSubjectDN());
					cpReturn.add(c);
				}
			}

		} catch (CertPathBuilderException e) {
			// Builder failures and any other exception map to the same error code; only the
			// message text differs.
			throw new CAdESException("Error building certification path for "
					+ end.getSubjectX500Principal() + ": " + e,
					CAdESException.ecBuilderPKIXInvalidChain);
		} catch (Exception e) {
			throw new CAdESException("Error verifying the certificate "
					+ end.getSubjectX500Principal() + ": " + e,
					CAdESException.ecBuilderPKIXInvalidChain);
		}

		return cpReturn;
	}

	private PKIXCertPathBuilderResult buildPkixResult(X509Certificate end,
			Set anchors, Set interm, String sigProvider)
			throws GeneralSecurityException {
		final String validatorName = "CPPKIX";
		final String providerName = "RevCheck";

		JCPLogger.subTrace("Build a certificate chain for end-entity certificate"
				+ "\n\tserial number: "
				+ end.getSerialNumber().toString(16)
				+ "\n\tsubject: "
				+ end.getSubjectDN()
				+ "\n\tissuer: "
				+ end.getIssuerDN()
				+ "\n\tsignature provider: "
				+ sigProvider
				+ "\n\tPKIX validator: "
				+ validatorName
				+ " of "
				+ providerName);

		// Mutates the caller's set on purpose: the selector only names the target, and the builder
		// must find it in a certificate store.
		interm.add(end);

		// для корректного формирования цепочки нужно указать сертификат,
		// для которого она формируется
		X509CertSelector tselect = new X509CertSelector();
		tselect.setCertificate(end);

		Set anchorsColl = new HashSet();
		for (Iterator it = anchors.iterator(); it.hasNext();) {
			anchorsColl.add(new TrustAnchor((X509Certificate) it.next(),
					/* nameConstraints */null));
		}
		// Self-issuance is judged by comparing subject and issuer names. Since interm now holds
		// the end certificate, it is tested too.
		if (ibmJvm) {
			JCPLogger.subTrace("IBM JVM is used.");
			for (Iterator it = interm.iterator(); it.hasNext();) {
				X509Certificate interc = ((X509Certificate) it.next());

				if (interc.getSubjectX500Principal().equals(
						interc.getIssuerX500Principal()))
					anchorsColl.add(new TrustAnchor(interc,
							/* nameConstraints */null));
			}
		}

		PKIXBuilderParameters certParams = new PKIXBuilderParameters(
				anchorsColl, tselect);
		certParams.setSigProvider(sigProvider);

		// не проверяем сертификаты по CRL.
		certParams.setRevocationEnabled(false);

		// Добавление недоверенных сертификатов в хранилище
		certParams.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(interm), "BC"));

		// установка даты построения
		if (checkDate != null) {
			JCPLogger.subTrace("Date for building of the certificate chain: "
					+ checkDate);
			// Without a checkDate, the builder judges validity at the current time.
			certParams.setDate(checkDate);
		} else {
			JCPLogger.subTrace("Date for building of the certificate chain is current date.");
		}

		// The algorithm and provider names are fixed. If that provider is missing, the call throws
		// a GeneralSecurityException, which buildPath turns into a CAdESException.
		CertPathBuilder cpBuilder = CertPathBuilder.getInstance(validatorName,
				providerName);

		return (PKIXCertPathBuilderResult) cpBuilder
				.build(certParams);
	}

}
