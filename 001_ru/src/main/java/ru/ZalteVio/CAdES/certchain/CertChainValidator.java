package ru.ZalteVio.CAdES.certchain;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.PrincipalUtil;

import ru.ZalteVio.CAdES.validation.RevocationPolicy;
import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс для валидации цепочки сертификатов.
 * 
 */
public final class CertChainValidator extends ChainBuilder {
	private static final boolean sunCrlDpEnabled = GetProperty
			.getBooleanProperty("com.sun.security.enableCRLDP", false);

	private static final boolean ibmCrlDpEnabled = GetProperty
			.getBooleanProperty("com.ibm.security.enableCRLDP", false);

	private static final String javaHome = GetProperty.getStringProperty(
			"java.home", null);

	private String signatureProvider = null;

	/**
	 * Сертификат подписавшего.
	 */
	private X509Certificate signerCert = null;

	/**
	 * Сертификат точки доверия.
	 */
	private X509Certificate rootCert = null;
	private Collection chain = new ArrayList();
	private final Collection fetchedCerts = new ArrayList();
	private SignatureOptions parser = null;
	private final Collection revocationRefs = new ArrayList();

	static {
		try {
			// загрузка доверенных сертификатов.
			String filePath = javaHome + File.separatorChar + "lib"
					+ File.separatorChar + "security" + File.separatorChar
					+ "cacerts";
			char[] keyStorePasswd = "changeit".toCharArray();
			JCPLogger.trace("%%% Loading of trusted certificates from "
					+ filePath + " %%%");
			loadTrustedStore("JKS", filePath, keyStorePasswd);
			JCPLogger.trace("%%% Trusted certificates were loaded %%%");
		} catch (CAdESException e) {
			JCPLogger.ignoredException(e);
		}
	}

	/**
	 * Конструктор, принимающий на вход параметры подписи, из которых
	 * берётся JCP-провайдер подписи.
	 * 
	 * @param parser
	 *            параметры подписи.
	 */
	public CertChainValidator(SignatureOptions parser) {
		this(parser.getProvider(), parser);
	}

	/**
	 * Конструктор, принимающий на вход JCP-провайдер подписи.
	 * 
	 * @param signatureProvider
	 *            JCP-провайдер подписи.
	 */
	public CertChainValidator(String signatureProvider) throws CAdESException {
		this(signatureProvider, null);
	}

	private CertChainValidator(String signatureProvider, SignatureOptions parser) {
		JCPLogger.subEnter();

		this.signatureProvider = signatureProvider;
		this.parser = parser;
		revocationRefs.clear();

		JCPLogger.subExit();
	}

	/**
	 * Загрузка цепочки сертификатов.
	 * 
	 * @param sid
	 *            Issuer и SerialNumber результирующего сертификата.
	 * @param certs
	 *            набор сертификатов, из которого ищется результирующий.
	 * @param isLoadData
	 *            признак допустимости загрузки недостающих сертификатов из сети.
	 */
	public final void loadChain(IssuerSerial sid, Collection certs,
			boolean isLoadData) throws CAdESException {
		JCPLogger.subEnter();

		// загрузка цепочки для проверки подписи
		chain = buildChain(sid, certs, signatureProvider);
		// сертификат подписывающего
		signerCert = new CertChainFinder(chain).findByIssuerSerial(sid);
		// сертификат точки доверия
		rootCert = new CertChainFinder(chain).findRoot(signatureProvider);

		X509Certificate lastChainCert = (X509Certificate) new ArrayList(chain)
				.get(chain.size() - 1);

		if (rootCert == null) {
			JCPLogger
				.subTrace("Root certificate is not found in the chain. Try to look for the root in the cacerts store...");

			// нет начального сертификата в цепочке
			// проверка цепочки по cacerts
			try {
				final byte[] authKeyIdBytes = AttributeUtil.extractKeyIdentifier(lastChainCert
					.getExtensionValue(X509Extension.authorityKeyIdentifier
						.getId()));

				rootCert = new CertChainFinder(trustedCerts).findByIssuer(
					PrincipalUtil.getIssuerX509Principal(lastChainCert),
					authKeyIdBytes);
			} catch (Exception e) {
				JCPLogger.error(e);
			}

			if (rootCert == null) {
				JCPLogger
					.subTrace("Root certificate is not found in the cacerts store.");

				// Осуществляется попытка загрузки недостающих сертификатов из
				// сети.
				if (!isLoadData)
					throw new CAdESException("Issuer certificate with subject "
							+ lastChainCert.getIssuerDN()
							+ " is not found, but loading is denied",
							CAdESException.ecBuilderRootIsAbsent);

				loadChainFromNetwork(lastChainCert, fetchedCerts);
			}
		}

		if (!trustedCerts.contains(rootCert)) {
			BigInteger sn = rootCert.getSerialNumber();
			throw new CAdESException("Root certificate: sn "
					+ ((sn != null) ? sn.toString(16) : "null") + ", subject "
					+ rootCert.getSubjectDN() + " is untrusted",
					CAdESException.ecBuilderRootIsUntrusted);
		}

		if (!chain.contains(rootCert))
			chain.add(rootCert);

		// валидация сертификатов цепочки
		if (!isChainValid(null, /* disabledAlgs */null, false, false))
			throw new CAdESException(CAdESException.ecBuilderPKIXInvalidChain);

		JCPLogger.subExit();
	}

	/**
	 * Установка даты, на которую осуществляется построение и проверка цепочки
	 * сертификатов.
	 * 
	 * @param date
	 *            дата, на которую осуществляется проверка цепочки сертификатов.
	 */
	public final void setCheckDate(Date date) {
		checkDate = date;
	}

	/**
	 * Получить цепочку сертификатов, сформированную в результате вызова
	 * loadChain.
	 * 
	 * @return цепочка сертификатов.
	 */
	public final Collection getChain() {
		return chain;
	}

	/**
	 * Получить сертификаты, которые были загружены из сети при построении
	 * цепочки.
	 * 
	 * @return сертификаты, которые были загружены из сети при построении
	 *         цепочки.
	 */
	public final Collection getFetchedCerts() {
		return fetchedCerts;
	}

	/**
	 * Получить сертификат точки доверия, сформированный в результате вызова
	 * loadChain.
	 * 
	 * @return сертификат точки доверия.
	 */
	public final X509Certificate getRootCert() {
		return rootCert;
	}

	/**
	 * Получить ревокерные ссылки, сформированные при проверке цепочки
	 * сертификатов, сформированной в результате вызова loadChain.
	 * 
	 * @return ревокерные ссылки.
	 */
	public final Collection getRevocationRefs() {
		return revocationRefs;
	}

	/**
	 * Валидация всей цепочки сертификатов.
	 * 
	 * @param chainCheckParams
	 *            параметры для проверки цепочки.
	 * @param rp
	 *            признак наличия сертификата в подписи
	 */
	public final void verify(Collection chainCheckParams, RevocationPolicy rp)
			throws CAdESException {
		verifyAt((checkDate != null) ? checkDate : Calendar.getInstance()
				.getTime(), chainCheckParams, rp);
	}

	/**
	 * Валидация всей цепочки сертификатов на указанную дату.
	 * 
	 * @param date
	 *            дата, на которую осуществляется проверка цепочки сертификатов.
	 * @param chainCheckParams
	 *            параметры для проверки цепочки.
	 * @param rp
	 *            признак наличия сертификата в подписи
	 */
	public final void verifyAt(Date date, Collection chainCheckParams,
			RevocationPolicy rp) throws CAdESException {
		JCPLogger.subEnter();
		JCPLogger.subTrace("%%% Verify certificate chain %%%");

		// значение по умолчанию
		if (rp == null) {
			rp = RevocationPolicy.RP_IGNORE;
		}
		JCPLogger.subTrace("Certificate presence: " + rp);

		if (chain == null || chain.isEmpty())
			throw new CAdESException(CAdESException.ecCertificateChainIsNull);

		if (parser == null)
			throw new CAdESException(CAdESException.ecParserIsNull);

		X509Certificate[] certChain = (X509Certificate[]) chain
				.toArray(new X509Certificate[chain.size()]);

		for (int index = 0; index < certChain.length; index++) {
			X509Certificate cert = certChain[index];

			JCPLogger.subTrace("Check the certificate" + "\n\tserial number: "
					+ cert.getSerialNumber().toString(16) + "\n\tsubject: "
					+ cert.getSubjectDN() + "\n\tissuer: " + cert.getIssuerDN());

			// проверка указанных дат сертификатов
			if (chainCheckParams.contains(CheckKind.caDates)) {
				JCPLogger.subTrace("Check dates of the certificate.");

				try {
					cert.checkValidity(date);
				} catch (CertificateExpiredException e) {
					throw new CAdESException(e, CAdESException.ecInternal);
				} catch (CertificateNotYetValidException e) {
					throw new CAdESException(e, CAdESException.ecInternal);
				}
			}

			RevocationChecker rc = new RevocationChecker(cert, /* issuer */
			null, this);

			// проверка срока действия закрытого ключа.
			if (chainCheckParams.contains(CheckKind.caPKUP)) {
				if (cert.equals(signerCert)
						&& rp == RevocationPolicy.RP_SIGNER) {

					JCPLogger
							.subTrace("Check PKUP of the signer certificate.");

					if (date != null)
						rc.checkPrivateKeyUsagePeriod(date);
					else
						JCPLogger
								.subTrace("Verification of PKUP is enabled but date is null.");
				}
			}

			// проверка на указанную дату статуса отзыва сертификата
			if (chainCheckParams.contains(CheckKind.caStatus)) {
				JCPLogger.subTrace("Check revocation status of the certificate.");

				if (RevocationChecker.needsNoRevocationCheck(cert,
						signatureProvider)) {
					JCPLogger
							.subTrace("Skip certificate verification"
									+ "\n\tserial number: "
									+ cert.getSerialNumber().toString(16)
									+ "\n\tsubject: " + cert.getSubjectDN()
									+ "\n\treason: pkix-ocsp-nocheck, "
									+ "id-kp-timeStamping or root");
				}

				else {
					if (index + 1 > certChain.length - 1)
						throw new CAdESException(
								"Certificate chain is too short ("
										+ certChain.length + ").",
								CAdESException.ecWrongCertificateChain);

					X509Certificate issuer = certChain[index + 1];
					rc = new RevocationChecker(cert, issuer, this);

					CrlOcspRef ref = null;
					if (cert.equals(signerCert)) {
						ref = rc.checkRevocation(parser, date, rp);
					} else {
						ref = rc.checkRevocation(parser, date,
								RevocationPolicy.RP_IGNORE);
					}

					revocationRefs.add(ref);
				}
			}
		}

		JCPLogger.subExit();
	}

	/**
	 * Загрузить доверенные сертификаты из хранилища сертификатов.
	 * 
	 * @param format
	 *            формат ключевого хранилища доверенных сертификатов. См.
	 *            KeyStore.getInstance().
	 * @param fileName
	 *            путь к хранилищу доверенных сертификатов на файловой системе.
	 * @param password
	 *            пароль для доступа к хранилищу доверенных сертификатов.
	 */
	private static void loadTrustedStore(String format, String fileName,
			char[] password) throws CAdESException {
		JCPLogger.subEnter();
		JCPLogger.subTrace("Loading of trusted certificates (cacerts)...");

		try {
			KeyStore ks = KeyStore.getInstance(format);

			FileInputStream in = (fileName != null) ? new FileInputStream(
					fileName) : null;
			try {
				ks.load(in, password);
			} finally {
				if (in != null)
					in.close();
			}

			for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
				X509Certificate cert = (X509Certificate) ks
						.getCertificate((String) en.nextElement());

				if (cert != null)
					trustedCerts.add(cert);
			}
		} catch (Exception e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}

		JCPLogger.subTrace("Certificates were loaded: " + trustedCerts.size());
		int i = 0;
		for (Iterator it = trustedCerts.iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();

			JCPLogger.subTrace("Trusted Certificate #" + ++i
					+ "\n\tserial number: "
					+ cert.getSerialNumber().toString(16) + "\n\tsubject: "
					+ cert.getSubjectDN() + "\n\tissuer: " + cert.getIssuerDN()
					+ "\n\tnot before: " + cert.getNotBefore()
					+ "\n\tnot after: " + cert.getNotAfter());
		}

		JCPLogger.subExit();
	}

	/**
	 * Проверка валидности сертификатов из chain, а также возможность
	 * построения на их основе валидной цепочки сертификатов.
	 * 
	 * @param validators
	 *            дополнительные объекты (например, локальные CRL), добавляемые
	 *            в хранилище для проверки цепочки.
	 * @param disabledAlgs
	 *            не используется.
	 * @param isRevocationEnabled
	 *            признак включения проверки отзыва при проверке цепочки.
	 * @param isOnline
	 *            признак онлайн-проверки по CRL. Требует установки системного
	 *            свойства "com.sun.security.enableCRLDP" или
	 *            "com.ibm.security.enableCRLDP".
	 * 
	 * @return true, если цепочка валидна, иначе false.
	 */
	public final boolean isChainValid(Collection validators,
			Set disabledAlgs, boolean isRevocationEnabled, boolean isOnline) {
		JCPLogger.subTrace("Check if the certificate chain is valid.");

		if (chain == null || chain.size() == 0) {
			CAdESException e = new CAdESException(
					CAdESException.ecCertificateChainIsNull);
			JCPLogger.ignoredException(e);
			return false;
		}

		// набор сертификатов, который будет использоваться для построения
		// цепочки
		Collection chainCopy = new ArrayList();
		chainCopy.addAll(chain);

		if (chainCopy.size() == 1) {
			if (rootCert == new ArrayList(chain).get(chain.size() - 1))
				return true;

			CAdESException e = new CAdESException("Certificate: sn "
					+ rootCert.getSerialNumber().toString(16) + ", subject "
					+ rootCert.getSubjectDN()
					+ " is not root or/and is not found in the list of "
					+ "trusted certificates",
					CAdESException.ecBuilderRootIsUntrusted);
			JCPLogger.ignoredException(e);
			return false;
		}

		// из набора удаляются корневой и конечный сертификаты, они
		// передаются отдельно
		chainCopy.remove(rootCert);
		chainCopy.remove(signerCert);

		boolean res = false;
		try {
			res = buildAndValidatePath(signerCert, chainCopy, rootCert,
					validators, /* initPolicies */null, isRevocationEnabled,
					isOnline);
		} catch (Exception e) {
			JCPLogger.ignoredException(e);
		}

		return res;
	}

	/**
	 * Загрузка цепи сертификатов из сети.
	 * 
	 * @param cert
	 *            конечный сертификат, для которого строится цепочка.
	 * @param allFetchedCerts
	 *            коллекция X509Certificate, в которую добавляются все
	 *            сертификаты, загруженные из сети.
	 * @return Цепочка сертификатов - коллекция X509Certificate.
	 * @throws CAdESException
	 */
	private Collection loadChainFromNetwork(X509Certificate cert,
			Collection allFetchedCerts) throws CAdESException {
		JCPLogger.subTrace("Loading of certificates of the chain from network.");

		Principal iss = cert.getIssuerDN();
		Principal sub = cert.getSubjectDN();

		while (!sub.equals(iss)) {

			String url = AttributeUtil.getIssuerCertUrl(cert);

			if (url == null)
				throw new CAdESException(
						"Can't find url to load the following certificate issued "
								+ "by " + cert.getIssuerDN()
								+ ". Loading failed.", CAdESException.ecUnknown);

			JCPLogger.subTrace("%%% Loading of certificate from location: "
					+ url + " ... %%%");
			cert = CertChainFinder.loadFromUrl(url);
			chain.add(cert);

			JCPLogger.subTrace("Certificate: " + "\n\tserial number: "
					+ cert.getSerialNumber().toString(16) + "\n\tsubject: "
					+ cert.getSubjectDN() + "\n\tissuer: " + cert.getIssuerDN()
					+ "\n\tstatus: loaded from " + url);

			if (allFetchedCerts != null)
				allFetchedCerts.add(cert);

			iss = cert.getIssuerDN();
			sub = cert.getSubjectDN();
		}

		rootCert = new CertChainFinder(chain).findRoot(signatureProvider);

		// не удалось найти сертификат точки доверия
		if (rootCert == null)
			throw new CAdESException(
					"Root certificate is not found even after loading",
					CAdESException.ecUnknown);

		// сертификат найден, но не является доверенным
		if (!trustedCerts.contains(rootCert))
			throw new CAdESException("Root certificate: sn "
					+ rootCert.getSerialNumber().toString(16) + ", subject "
					+ rootCert.getSubjectDN() + " is untrusted",
					CAdESException.ecBuilderRootIsUntrusted);

		// валидация сертификатов цепочки
		if (!isChainValid(null, /* disabledAlgs */null, false, false))
			throw new CAdESException(CAdESException.ecBuilderPKIXInvalidChain);

		return chain;
	}

	private boolean buildAndValidatePath(X509Certificate end,
			Collection interm, X509Certificate trustedCert, Collection crls,
			Set initPolicies, boolean isRevocationEnabled, boolean isOnline)
			throws NoSuchProviderException, NoSuchAlgorithmException,
			CAdESException {
		JCPLogger
				.subTrace("Verify certificate chain for the target certificate"
						+ "\n\tserial number: "
						+ end.getSerialNumber().toString(16)
						+ "\n\tsubject: "
						+ end.getSubjectDN()
						+ "\n\tissuer: "
						+ end.getIssuerDN()
						+ "\n\tsignature provider: "
						+ signatureProvider
						+ "\n\tPKIX validator: "
						+ "CPPKIX"
						+ " of "
						+ "RevCheck"
						+ "\n\trevocation enabled: "
						+ isRevocationEnabled + "\n\tonline: " + isOnline);

		Collection certs = null;

		boolean isValid = false;

		try {
			Set anchors = new HashSet(0);

			// точка доверия
			anchors.add(new TrustAnchor(trustedCert, null /*
														 * nameConstraints
														 */));
			if (ibmJvm) {
				JCPLogger.subTrace("IBM JVM is used.");
				for (Iterator it = interm.iterator(); it.hasNext();) {
					X509Certificate interc = ((X509Certificate) it.next());

					if (interc.getSubjectX500Principal().equals(
							interc.getIssuerX500Principal()))
						anchors.add(new TrustAnchor(interc, null));
				}
			}

			certs = new ArrayList(0);
			certs.add(end);
			certs.addAll(interm);
			certs.add(trustedCert);
			if (crls != null) {
				JCPLogger
						.subTrace("Use of local CRLs to verify the certificate chain.");
				certs.addAll(crls);
			}

			PKIXBuilderParameters bparams = new PKIXBuilderParameters(anchors,
					null);
			bparams.setSigProvider(signatureProvider);
			bparams.addCertStore(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certs)));

			// для корректного построения цепочки необходим целевой сертификат.
			X509CertSelector tselect = new X509CertSelector();
			tselect.setCertificate(end);
			bparams.setTargetCertConstraints(tselect);

			if (initPolicies != null)
				bparams.setInitialPolicies(initPolicies);

			// построение цепочки сертификатов без проверки отзыва.
			bparams.setRevocationEnabled(false);

			// установка даты проверки
			if (checkDate != null) {
				JCPLogger.subTrace("Date for building and validating of the "
						+ "certificate chain: " + checkDate);
				bparams.setDate(checkDate);
			} else {
				JCPLogger
						.subTrace("Date for building and validating of the certificate "
								+ "chain is current date.");
			}

			// построение цепочки
			PKIXCertPathBuilderResult buildres = (PKIXCertPathBuilderResult) CertPathBuilder
					.getInstance("CPPKIX", "RevCheck")
					.build(bparams);
			CertPath chain = buildres.getCertPath();
			List chainCerts = chain.getCertificates();
			JCPLogger
					.subTrace("Certificate chain is built, it length is: "
							+ ((chainCerts != null) ? chainCerts.size() : -1)
							+ " certificate(s).");

			// проверка цепочки сертификатов
			bparams.setRevocationEnabled(isRevocationEnabled);
			if (isOnline) {
				JCPLogger
						.subTrace("Verify the certificate chain by use of CRLs (online).");

				// онлайн-проверка требует включения загрузки CRL по CRLDP
				boolean isCrlDpEnabled = sunCrlDpEnabled
						|| ibmCrlDpEnabled;
				if (!isCrlDpEnabled)
					throw new CAdESException(
							"Parameter 'com.sun.security.enableCRLDP' or"
									+ " 'com.ibm.security.enableCRLDP' must be set 'true'",
							CAdESException.ecInternal);
			} else {
				JCPLogger
						.subTrace("Verify the certificate chain by use of CRLs (offline).");
			}

			CertPathValidator.getInstance("CPPKIX",
					"RevCheck").validate(chain, bparams);
			JCPLogger.subTrace("Certificate chain is built and valid.");

			isValid = true;
		} // end try
		catch (NoSuchAlgorithmException e) {
			JCPLogger.error(e);
		} catch (CertPathBuilderException e) {
			JCPLogger.error(e);
		} catch (InvalidAlgorithmParameterException e) {
			JCPLogger.error(e);
		} catch (CertPathValidatorException e) {
			JCPLogger.error(e);
		}

		JCPLogger.subTrace("%%% Certificate chain is verified %%%");

		return isValid;
	}

	/**
	 * Метод проверяет, что все сертификаты действительны на указанную дату.
	 */
	public static void checkAllValid(Collection certs, Date date)
			throws CertificateExpiredException,
			CertificateNotYetValidException {
		for (Iterator it = certs.iterator(); it.hasNext();) {
			X509Certificate cert = ((X509Certificate) it.next());

			cert.checkValidity(date);
		}
	}

}
