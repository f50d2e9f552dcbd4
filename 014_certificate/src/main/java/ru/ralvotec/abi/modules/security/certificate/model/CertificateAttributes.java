/*
 * Holds the attributes read from an uploaded certificate file as plain mutable properties for the
 * user editor. It does no validation, so every field, including both validity dates, stays null
 * until it is set.
 */
package ru.ralvotec.abi.modules.security.certificate.model;

import java.util.Date;

/**
 * Атрибуты сертификата, прочитанные из загруженного файла, для редактора пользователя.
 */
public class CertificateAttributes {

	private String serialNumber;
	private String subject;
	/**
	 * The short subject and issuer sit beside the full names, and nothing here derives one from
	 * the other, so a caller must set both forms itself.
	 */
	private String subjectShort;
	private String issuer;
	private String issuerShort;
	private Date notBefore;
	private Date notAfter;
	/**
	 * The fingerprint string, kept exactly as given with no change of case or separators.
	 */
	private String stamp;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubjectShort() {
		return subjectShort;
	}

	public void setSubjectShort(String subjectShort) {
		this.subjectShort = subjectShort;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getIssuerShort() {
		return issuerShort;
	}

	public void setIssuerShort(String issuerShort) {
		this.issuerShort = issuerShort;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public String getStamp() {
		return stamp;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}
}
