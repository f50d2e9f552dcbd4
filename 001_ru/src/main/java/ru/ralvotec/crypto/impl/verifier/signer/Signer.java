/*
 * Wraps one X509 certificate and exposes its serial, names, validity dates, key algorithm and DN
 * attributes for display. DN parsing is delegated to Util. Subclasses add signature-specific data
 * and reuse dateFormat. Getters that read the certificate directly need setCertificate called
 * first, while the two AsString date methods return null when it is absent.
 */
package ru.ralvotec.crypto.impl.verifier.signer;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

import ru.ralvotec.crypto.Util;

/**
 * Класс, описывающий автора ЭЦП в CMS/XML сообщении.
 */
public abstract class Signer {
	
	
	/**
	 * Shortcuts to BouncyCastle X509Name OIDs, meant to be passed to getSubjectAttribute and
	 * getIssuerAttribute.
	 */
	public static final DERObjectIdentifier COMMON_NAME = X509Name.CN;
	public static final DERObjectIdentifier ORGANIZATION = X509Name.O;
	public static final DERObjectIdentifier ORGANIZATION_UNIT = X509Name.OU;
	public static final DERObjectIdentifier STATE = X509Name.ST;
	public static final DERObjectIdentifier LOCATION = X509Name.L;
	
	
	/**
	 * A single formatter per instance produces year.month.day with 24-hour time; every AsString
	 * method here and in the subclasses goes through it.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	/**
	 * Сам сертификат.
	 */
	protected X509Certificate certificate;
	
	
	
	
	/**
	 * Returns the serial as upper-case hex, so a serial of 255 gives FF, whereas the subclasses'
	 * toString labels print it in decimal as 255.
	 */
	public String getCertificateSerialNumber() {
		return
				certificate.getSerialNumber()
				.toString(16)
				.toUpperCase();
	}
	
	
	
	/**
	 * An encoding failure is printed and returned as null, unlike the attribute getters below,
	 * which return an empty string.
	 */
	public String getCertificateSubjectName() {
		try {
			return Util.getSubjectCommonName(certificate);
		} catch (CertificateEncodingException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	
	
	public Date getCertificateNotBeforeDate() {
		return certificate.getNotBefore();
	}
	
	
	
	public Date getCertificateNotAfterDate() {
		return certificate.getNotAfter();
	}
	
	
	
	public String getCertificateAlgorithm() {
		return certificate.getPublicKey().getAlgorithm();
	}
	
	
	
	
	
	/**
	 * Both the missing-certificate and missing-date cases yield null rather than a formatted
	 * string.
	 */
	public String getCertificateNotBeforeDateAsString() {
		if (certificate == null) return null;
		if (certificate.getNotBefore() == null) return null;
		return new StringBuilder(dateFormat.format(getCertificateNotBeforeDate())).toString();
	}
	
	
	
	
	public String getCertificateNotAfterDateAsString() {
		if (certificate == null) return null;
		if (certificate.getNotAfter() == null) return null;
		return new StringBuilder(dateFormat.format(getCertificateNotAfterDate())).toString();
	}
	
	
	
	public X509Certificate getCertificate() {
		return certificate;
	}



	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	
	/**
	 * Returns an empty string on CertificateEncodingException, so a failure looks the same as an
	 * absent attribute to the caller.
	 */
	public String getSubjectAttribute(DERObjectIdentifier attribute) {
		try {
			return Util.getSubjectAttribute(certificate, attribute);
		} catch (CertificateEncodingException ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	
	public String getIssuerAttribute(DERObjectIdentifier attribute) {
		try {
			return Util.getIssuerAttribute(certificate, attribute);
		} catch (CertificateEncodingException ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	
}
