/*
 * JPA entity, a subclass of the common user authentication details, that stores one certificate
 * login for a user in its own table under the certificate provider's discriminator value. It adds
 * the certificate's serial number, full and short subject and issuer, validity period and
 * fingerprint to the inherited id, user and enabled data. The authentication extension finds a row
 * by its stamp and checks the validity dates, as the module's test shows.
 */
package ru.ralvotec.abi.modules.security.certificate.model;

import com.google.common.base.MoreObjects;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;

/**
 * Данные сертификата (ключа ЭП), по которому пользователь входит в систему.
 * Сертификат находится по отпечатку stamp.
 */
@Entity
@Table(name = "certificate_user_authn_details")
@DiscriminatorValue(value = CertificateSecurityConstants.PROVIDER_TYPE)
public class CertificateUserAuthnDetailsEntity extends UserAuthnDetailsEntity {
	private static final long serialVersionUID = 1L;

	@Column(name = "serial_number")
	private String serialNumber;

	private String subject;

	@Column(name = "subject_short")
	private String subjectShort;

	private String issuer;

	@Column(name = "issuer_short")
	private String issuerShort;

	/**
	 * TIMESTAMP keeps the time of day, so a start at 01.02.2024 10:00:00 is stored as that moment,
	 * not as midnight of that date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "not_before")
	private Date notBefore;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "not_after")
	private Date notAfter;

	/**
	 * The value login looks the certificate up by, via the repository's findByCertificateStamp
	 * query.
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

	/**
	 * Prints the id, serial number, short names and stamp only, and leaves out the full subject,
	 * full issuer and validity dates.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", getId())
				.add("serialNumber", serialNumber)
				.add("subjectShort", subjectShort)
				.add("issuerShort", issuerShort)
				.add("stamp", stamp)
				.toString();
	}
}
