package ru.ZalteVio.CAdES.tools;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSConfig;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import ru.ZalteVio.CAdES.CAdESConfig;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Служебные методы и константы, используемые при работе с криптографическими
 * данными.
 */
public class Utility {

	/**
	 * Список провайдеров, поддерживающих ГОСТ-алгоритмы.
	 */
	private static final List allowedProviders = Arrays.asList(new String[] {
	    "JCP",
	    "JCSP"
	});
	

	/**
	 * Добавляет провайдер BouncyCastle, если он не зарегистрирован, и задаёт
	 * для CMS соответствие идентификаторов ГОСТ-алгоритмов хеширования и
	 * подписи их именам.
	 */
	public static void initJCPAlgorithms() {
		JCPLogger.subEnter();
		JCPLogger.trace("Replacement of BouncyCastle GOST algorithms.");
		// BouncyCastle is registered only once; a provider already present under the name BC is
		// kept as it is.
		if (Security.getProvider("BC") == null) {
			JCPLogger.subTrace("Add provider BC to provider list.");
			Security.addProvider(new BouncyCastleProvider());
		}
		
		// The CMS mappings are global and static, so they affect every later CMS operation in the
		// process, not only CAdES ones.
		CMSConfig.setSigningDigestAlgorithmMapping("1.2.643.2.2.9", "GOST3411");
		
		CMSConfig.setSigningEncryptionAlgorithmMapping(
		   "1.2.643.2.2.98",
		   "GOST3410DHEL");
		
		CMSConfig.setSigningEncryptionAlgorithmMapping(
		   "1.2.643.2.2.19",
		   "GOST3410EL");
		
		JCPLogger.subExit();
	}

	/**
	 * Преобразует CertificateID в CertificateID с алгоритмом хеширования
	 * ГОСТ Р 34.11-94.
	 * @param oCertificateID исходный ID сертификата
	 * @return ID ГОСТ сертификата
	 */
	public static CertificateID toGostCertificateId (CertificateID oCertificateID) {
		// Only the hash algorithm identifier is replaced; the issuer name and key hashes are
		// copied unchanged, so they must already have been computed with the GOST hash for the
		// result to match.
		CertID oCertId = new CertID (
		    new AlgorithmIdentifier ("1.2.643.2.2.9"),
		    new DEROctetString (oCertificateID.getIssuerNameHash()),
		    new DEROctetString (oCertificateID.getIssuerKeyHash()),
		    new DERInteger (oCertificateID.getSerialNumber())
		);
		
		return new CertificateID (oCertId);
	}
	
	/**
	 * Находит корректный провайдер алгоритма хеширования. 
	 * Для ГОСТ-алгоритма неподдерживаемый провайдер заменяется на провайдер
	 * по умолчанию, для прочих алгоритмов используется BouncyCastle.
	 * @param sProvider провайдер
	 * @param sDigestAlgorithm алгоритм хеширования
	 * @return корректный провайдер
	 */
	public static String findDigestProvider(String sProvider, String sDigestAlgorithm) {
		JCPLogger.subTrace("Find a provider that implements the digest algorithm "+sDigestAlgorithm+" ("+sProvider+")");
	    // GOST digests are recognised both by name and by OID, case-insensitively; every other
	    // algorithm is sent to BouncyCastle whatever provider was asked for.
	    if (sDigestAlgorithm.equalsIgnoreCase("GOST3411") || sDigestAlgorithm.equalsIgnoreCase("1.2.643.2.2.9")) {
            // A requested provider outside JCP and JCSP is replaced by the configured default,
            // even when it could implement GOST.
            if (allowedProviders.contains(sProvider))
                return sProvider;
            else {
                String sValidProvider = CAdESConfig.getDefaultDigestSignatureProvider();
                JCPLogger.subTrace("Valid provider (digest algorithm: "+ sDigestAlgorithm + "): " +sValidProvider+" is found instead of "+sProvider);
                return sValidProvider;
            }
        } else {
            String sValidProvider = BouncyCastleProvider.PROVIDER_NAME;
            JCPLogger.subTrace("Valid provider (digest algorithm: "+sDigestAlgorithm+"): " +sValidProvider+" is found instead of "+sProvider);
            return sValidProvider;
        }
    }
	
	/**
	 * Находит корректный провайдер алгоритма формирования или проверки ЭЦП. 
	 * Для ГОСТ-алгоритма неподдерживаемый провайдер заменяется на провайдер
	 * по умолчанию, для прочих алгоритмов используется BouncyCastle.
	 * @param sProvider провайдер
	 * @param sSignatureAlgorithm алгоритм формирования или проверки ЭЦП
	 * @return корректный провайдер
	 */
	
	public static String findSignatureProvider(String sProvider, String sSignatureAlgorithm) {
		JCPLogger.subTrace("Find a provider that implements the signature algorithm "+sSignatureAlgorithm+" ("+sProvider+")");
		// Only these three names count as GOST signatures; any other name, including OIDs, falls
		// through to BouncyCastle.
		if (sSignatureAlgorithm.equalsIgnoreCase("GOST3410") ||
				sSignatureAlgorithm.equalsIgnoreCase("GOST3410DH") ||
				sSignatureAlgorithm.equalsIgnoreCase("ECGOST3410")) {
			if (allowedProviders.contains(sProvider))
				return sProvider;
	        else {
	            String sValidProvider = CAdESConfig.getDefaultDigestSignatureProvider();
	            JCPLogger.subTrace("Valid provider (signature algorithm: "+ sSignatureAlgorithm + "): " +sValidProvider+" is found instead of "+sProvider);
	            return sValidProvider;
	        }
	    } else {
			String sValidProvider = BouncyCastleProvider.PROVIDER_NAME;
			JCPLogger.subTrace("Valid provider (signature algorithm: "+sSignatureAlgorithm+"): " +sValidProvider+" is found instead of "+sProvider);
			return sValidProvider;
		}
	}
	
	/**
	 * Находит корректный провайдер по идентификатору алгоритма ЭЦП. 
	 * Для ГОСТ-алгоритма неподдерживаемый провайдер заменяется на провайдер
	 * по умолчанию, для прочих алгоритмов используется BouncyCastle.
	 * @param sProvider провайдер
	 * @param sSignatureIdAlgorithm идентификатор алгоритма ЭЦП
	 * @return корректный провайдер
	 */
	public static String findSignatureIdProvider(String sProvider, String sSignatureIdAlgorithm) {
		JCPLogger.subTrace("Find a provider that implements the signature algorithm identifier "+sSignatureIdAlgorithm+" ("+sProvider+")");
		// This variant matches OIDs instead of names, so it must be used for algorithm identifiers
		// taken from encoded structures.
		if (sSignatureIdAlgorithm.equalsIgnoreCase("1.2.643.2.2.19") ||
			sSignatureIdAlgorithm.equalsIgnoreCase("1.2.643.2.2.98") ||
			sSignatureIdAlgorithm.equalsIgnoreCase(CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001.getId())) {
			if (allowedProviders.contains(sProvider))
				return sProvider;
			else {
	            String sValidProvider = CAdESConfig.getDefaultDigestSignatureProvider();
	            JCPLogger.subTrace("Valid provider (signature algorithm: "+ sSignatureIdAlgorithm + "): " +sValidProvider+" is found instead of "+sProvider);
	            return sValidProvider;
	        }
		} else {
			String sValidProvider = BouncyCastleProvider.PROVIDER_NAME;
			JCPLogger.subTrace("Valid provider (signature algorithm: "+sSignatureIdAlgorithm+"): " +sValidProvider+" is found instead of "+sProvider);
			return sValidProvider;
		}
	}
	
	/**
	 * Вычисляет значение хэш-функции с помощью алгоритма sDigestAlgorithm
	 * @param sProvider провайдер алгоритма
	 * @param sDigestAlgorithm алгоритм хеширования
	 * @param iData данные, по которым вычисляется дайджест
	 * @return дайджест
	 * @throws CAdESException
	 */
    public static byte[] computeDigest(String sProvider, String sDigestAlgorithm, byte[] iData) throws CAdESException {
        JCPLogger.subTrace("Correct provider and compute digest by using algorithm "+sDigestAlgorithm+" of "+sProvider);
        // The caller's provider choice can be overridden here, so a non-GOST digest is always
        // computed by BouncyCastle.
        sProvider = Utility.findDigestProvider(sProvider, sDigestAlgorithm);
        try {
            JCPLogger.subTrace("Compute digest by using "+ sDigestAlgorithm+" of "+ sProvider);
            MessageDigest oDigest = MessageDigest.getInstance(sDigestAlgorithm, sProvider);
            return oDigest.digest(iData);
        } catch (NoSuchAlgorithmException e) {
            throw new CAdESException (e, CAdESException.ecInternal);
        } catch (NoSuchProviderException e) {
            throw new CAdESException (e, CAdESException.ecInternal);
        }
    }
	
	/**
	 * Сравнивает имя издателя с именем издателя из {@link IssuerSerial}.
	 * @param oSignIssuer издатель, который подписывает.
	 * @param oIssuerSerial имя издателя и серийный номер.
	 * @return true, если имена издателей совпадают
	 * @throws IOException
	 */
	public static boolean matchesIssuerSerial(X509Principal oSignIssuer, IssuerSerial oIssuerSerial) throws IOException {
    	// Walks the IssuerSerial structure by position: first element is GeneralNames, whose first
    	// tagged element holds the directory name. A non-directory first name makes the casts
    	// fail.
    	ASN1Encodable oIssuerDer = ((ASN1Sequence) oIssuerSerial.getDERObject()).getObjectAt(0).getDERObject();
    	ASN1Encodable oIssuer = ((ASN1Sequence) ((ASN1TaggedObject) ((ASN1Sequence) oIssuerDer).getObjectAt(0).getDERObject()).getObject());
    	X509Principal named = new X509Principal(oIssuer.getEncoded());
    	// Rebuilds the signer's name from its string form so that both sides are compared in the
    	// same representation; only issuers are compared, serial numbers are not checked.
    	X509Principal issuer = new X509Principal(false, oSignIssuer.getName());
		return issuer.equals(named);
	}

	/**
	 * Проверяет, содержит ли список Extended Key Usage сертификата объект.
	 * 
	 * @param oCertificate
	 *            Проверяемый сертификат.
	 * @param sObjIdentifier
	 *            Искомый объект.
	 * @return <tt>true</tt>, если аттрибут экземпляра X509Certificate
	 *         ExtendedKeyUsage содержит данный объект, <tt>false</tt>, если не
	 *         содержит или данный аттрибут не существует.
	 */
	public static boolean hasExtendedKeyUsage(X509Certificate oCertificate,
	    String sObjIdentifier) {
		List oKeyUsages = null;

		try {
			// A certificate whose extended key usage cannot be parsed is treated as lacking the
			// usage instead of raising an error.
			oKeyUsages = oCertificate.getExtendedKeyUsage();
		} catch (CertificateParsingException ex) {
			JCPLogger.error (ex);
			return false;
		}
		// A null list means the extension is absent, which also yields false.
		if ((oKeyUsages != null) && (oKeyUsages.contains(sObjIdentifier))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Копирует в oTargetColl значения из oSourceColl, если их там нет.
	 * @param oSourceColl исходный набор
	 * @param oTargetColl набор, в который происходит копирование
	 * @return oTargetColl
	 */
	public static Collection addMissingElements (Collection oSourceColl, Collection oTargetColl) {
		// Each contains call is a linear search for list targets, so the cost grows with the
		// product of both sizes; duplicates already inside the source are added only once.
		for (Iterator oIt = oSourceColl.iterator(); oIt.hasNext(); ) {
			Object oValue = oIt.next();
			if (!oTargetColl.contains(oValue))
				oTargetColl.add(oValue);
		}
		
		return oTargetColl;
	}

	/**
	 * Преобразует модельный представлению CRL ({@link X509CRL}) в представление
	 * {@link CertificateList} для поиска совпадений.
	 * 
	 * @param oCrl
	 *            X509CRL для преобразования.
	 * @return Представление {@link CertificateList}.
	 * @throws IOException
	 *             при ошибке преобразования.
	 * @throws CRLException
	 *             при ошибке кодирования списка отзыва.
	 */
	public static CertificateList toCertificateList(X509CRL oCrl)
	    throws CRLException, IOException {
		// The CRL is re-parsed from its DER encoding; the stream is not closed, which is harmless
		// for an in-memory byte array.
		ASN1InputStream input = new ASN1InputStream(oCrl.getEncoded());
		ASN1Sequence seq = (ASN1Sequence) input.readObject();
		return CertificateList.getInstance(seq);
	}

	/**
	 * Получает CRL Number из списка отзыва сертификатов X509CRL.
	 * @param oCrl список отзыва
	 * @return CRL Number
	 */
	public static BigInteger getCrlNumber (X509CRL oCrl) {
		// Only a non-critical CRL number is read; a CRL marking the extension critical yields null
		// like one without it.
		if (oCrl.getNonCriticalExtensionOIDs() != null && oCrl.getNonCriticalExtensionOIDs().contains(X509Extension.cRLNumber.getId()))
			try {
				// Decoding errors are logged and reported as null, so callers cannot tell a bad
				// extension from a missing one.
				return ((DERInteger) AttributeUtil.getExtensionValue(oCrl, X509Extension.cRLNumber.getId())).getValue();
			} catch (IOException e) {
				JCPLogger.error(e);
				return null;
			}
		else return null;
	}


	/**
	 * Формирует {@link IssuerSerial} для сертификата.
	 * @param oCertificate сертификат, для которого формируется {@link IssuerSerial}.
	 * @return {@link IssuerSerial}.
	 * @throws CertificateEncodingException 
	 * @throws IOException 
	 */
	public static IssuerSerial getIssuerSerial(X509Certificate oCertificate)
			throws CertificateEncodingException, IOException {
		// The issuer is taken from the encoded certificate rather than the principal API, keeping
		// the exact encoded name for later comparisons.
		X509CertificateHolder certH = new X509CertificateHolder(oCertificate.getEncoded());
		X500Name issuerName = certH.getIssuer();
		GeneralName issuerGeneralName = new GeneralName(issuerName);
		GeneralNames issuerGeneralNames = new GeneralNames(issuerGeneralName);
		return new IssuerSerial(issuerGeneralNames, new DERInteger(oCertificate.getSerialNumber()));
	}
	
	/**
	 * Создает якорь сертификата для NameConstraints.
	 * 
	 * @param oCert
	 *            Сертификат для создания якоря.
	 * @return Созданный якорь.
	 * @throws IOException
	 *             при ошибке создания якоря.
	 */
	public static TrustAnchor getNameConstraintsAnchor(X509Certificate oCert)
			throws IOException {

		byte[] aNC;

		// The extension value arrives wrapped in an octet string; it is unwrapped before being
		// handed to the trust anchor, which expects the raw NameConstraints encoding.
		aNC = oCert.getExtensionValue(X509Extensions.NameConstraints.getId());
		// Without the extension the anchor is built with null constraints, meaning no name
		// restrictions apply.
		return ((aNC != null) ? new TrustAnchor(oCert,
				X509ExtensionUtil.fromExtensionValue(aNC).getDEREncoded())
				: new TrustAnchor(oCert, null));
	}
}
