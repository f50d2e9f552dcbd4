/*
 * Builds a list of labelled, human-readable properties that describe a CMS signer and its X.509
 * certificate. It draws on the certificate's validity dates, serial number and subject name
 * fields, and on the signer's digest algorithm and signed signing-time attribute. Dates go through
 * one shared formatter that is locked on each use, so concurrent callers can share the static
 * methods. Name fields that are missing come back as empty strings rather than errors.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.SignerInformation;

import ru.ralvotec.abi.gateway.audit.model.SignProperty;

public class CryptoUtils {
	
	/**
	 * SimpleDateFormat is not thread-safe, so every caller of these static methods locks this
	 * single shared instance.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	private static final String COMMON_NAME_ATTRIBUTE = "CN";
	
	private static final String ORGANIZATION_ATTRIBUTE = "O";
	
	private static final String ORGANIZATION_UNIT_ATTRIBUTE = "OU";
	
	private static final String STATE_ATTRIBUTE = "ST";
	
	private static final String LOCATION_ATTRIBUTE = "L";

	/**
	 * The list always holds eleven entries, in a fixed order with fixed Russian labels. A subject
	 * DN that cannot be parsed throws InvalidNameException. A digest OID that no installed
	 * provider recognises throws NoSuchAlgorithmException, and the whole call then fails.
	 */
	public static List<SignProperty> getSignProperties(SignerInformation signer, X509Certificate x509Certificate) 
			throws ParseException, InvalidNameException, NoSuchAlgorithmException {
		List<SignProperty> signProperties = new ArrayList<>();
		
		signProperties.add(new SignProperty("Действителен с", dateAsString(x509Certificate.getNotBefore())));
		signProperties.add(new SignProperty("Действителен до", dateAsString(x509Certificate.getNotAfter())));
		
		// The serial is shown as uppercase hex. An odd digit count gets a leading zero so the text
		// reads as whole bytes, for example 4095 gives "FFF", which becomes "0FFF", while 255
		// stays "FF".
		String serialNumber = x509Certificate.getSerialNumber().toString(16).toUpperCase();
		if(serialNumber.length()%2 != 0) serialNumber = "0" + serialNumber;
		
		signProperties.add(new SignProperty("Ключ подписи", serialNumber));
		
		signProperties.add(new SignProperty("Дата подписи", getSignedTimeAsString(signer)));
		signProperties.add(new SignProperty("Владелец подписи", getSubjectAttribute(x509Certificate, COMMON_NAME_ATTRIBUTE)));
		signProperties.add(new SignProperty("OID алгоритма подписи", signer.getDigestAlgOID()));
		// The same OID is passed to MessageDigest so that the provider's algorithm name appears
		// beside the raw OID entry above it.
		signProperties.add(new SignProperty("Алгоритм подписи", MessageDigest.getInstance(signer.getDigestAlgOID()).getAlgorithm()));
		
		signProperties.add(new SignProperty("Организация-владелец", getSubjectAttribute(x509Certificate, ORGANIZATION_ATTRIBUTE)));
		signProperties.add(new SignProperty("Подразделение организации", getSubjectAttribute(x509Certificate, ORGANIZATION_UNIT_ATTRIBUTE)));
		signProperties.add(new SignProperty("Область", getSubjectAttribute(x509Certificate, STATE_ATTRIBUTE)));
		signProperties.add(new SignProperty("Местонахождение", getSubjectAttribute(x509Certificate, LOCATION_ATTRIBUTE)));
		
		return signProperties;
	}
	
	private static String dateAsString(Date date) {
		synchronized (DATE_FORMAT) {
			StringBuilder sb = new StringBuilder(DATE_FORMAT.format(date));
			return sb.toString();
		}
	}
	
	/**
	 * Returns the value of the first RDN whose type matches exactly, and returns "" when none
	 * matches. The value is cast to String, so the attribute is expected to hold text.
	 */
	private static String getRnByType(List<Rdn> rns, String type) {
		for(Rdn rn : rns) {
			if(rn.getType().equals(type)) {
				return (String) rn.getValue();
			}
		}
		return "";
	}
	
	private static String getIssuerAttribute(X509Certificate x509Certificate, String attribute) throws InvalidNameException {
		LdapName ln = new LdapName(x509Certificate.getIssuerDN().getName());
		return getRnByType(ln.getRdns(), attribute);
	}
	
	private static String getSubjectAttribute(X509Certificate x509Certificate, String attribute) throws InvalidNameException {
		LdapName ln = new LdapName(x509Certificate.getSubjectDN().getName());
		return getRnByType(ln.getRdns(), attribute);
	}
	
	/**
	 * The label text stays in place unless a UTCTime value is found in the signing-time attribute.
	 */
	private static String getSignedTimeAsString(SignerInformation signer) throws ParseException {
		String signedTimeAsString = "Дата подписи не найдена";
		
		AttributeTable signedAttr = signer.getSignedAttributes();
		
		// a signer without signed attributes has no signing time
		Attribute signingTime = signedAttr != null ? signedAttr.get(CMSAttributes.signingTime) : null;
		
		if(signingTime != null) {
			Enumeration<?> en = signingTime.getAttrValues().getObjects();
			
			// Every value is scanned, and a later UTCTime overwrites an earlier one, so the last
			// one wins. Values of other ASN.1 types leave the text as it is, and a malformed time
			// throws ParseException.
			while(en.hasMoreElements()) {
				Object obj = en.nextElement();
				if(obj instanceof ASN1UTCTime) {
					ASN1UTCTime asn1Time = (ASN1UTCTime) obj;
					signedTimeAsString = dateAsString(asn1Time.getDate());
				} else if(obj instanceof DERUTCTime) {
					DERUTCTime derTime = (DERUTCTime) obj;
					signedTimeAsString = dateAsString(derTime.getDate());
				}
			}
		}
		
		return signedTimeAsString;
	}
	
}
