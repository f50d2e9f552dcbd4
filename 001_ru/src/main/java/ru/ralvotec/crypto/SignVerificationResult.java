/*
 * Collects the outcome of one signature check: three validity flags set by the verifying code, an
 * error text, the signing time read from the signature, the trusted root's common name, and copies
 * of the signing certificate's details. setSignatureCertificate fills the serial number, subject
 * CN, validity dates and key algorithm from one certificate, so those fields stay consistent only
 * if their own setters are not called afterwards. allCheckOk combines the three flags, and the
 * ...AsString getters render the stored dates as text.
 */
package ru.ralvotec.crypto;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Класс для хранения результатов проверки ЭП
 */
@Deprecated
public class SignVerificationResult {

	/**
	 * Сертификат подписи
	 */
	private X509Certificate signatureCertificate = null;

	/**
	 * Результат проверки подписи
	 */
	private boolean signatureIsValid = false;

	/**
	 * Время подписи, указанное в OID
	 */
	private Date signedTimeFromOID = null;

	/**
	 * Результат проверки сертификата подписи и всей цепочки сертификатов
	 */
	private boolean certificateChainIsValid = false;

	/**
	 * результат проверки сертификата
	 */
	private boolean certificateIsValid = false;

	/**
	 * Описание ошибки
	 */
	private String errorDescription = "Неизвестная ошибка!";

	/**
	 * Общее имя ТУЦ, которому соответствует корневой сертификат в цепочке
	 */
	private String troostRootSubjectCN;

	/**
	 * Данные сертификата подписи
	 */
	private String certSN;
	/**
	 * These four fields are normally filled by setSignatureCertificate; until it runs they are
	 * null.
	 */
	private String certSubjectName;
	private Date notBefore;
	private Date notAfter;
	private String algorithm;

	/**
	 * Formats with the pattern year.month.day hour:minute:second on a 24-hour clock in the JVM
	 * default time zone, building a new SimpleDateFormat on each call because that class is not
	 * thread-safe; returns null when no date is set.
	 */
	public String getNotBeforeAsString() {
		if (getNotBefore() != null) {
			java.text.SimpleDateFormat sdfmt1 = new java.text.SimpleDateFormat(
					"yyyy.MM.dd HH:mm:ss");
			StringBuilder dateStrBuilder = new StringBuilder(sdfmt1
					.format(getNotBefore()));
			return dateStrBuilder.toString();
		}
		return null;
	}

	/**
	 * Same format and null rule as getNotBeforeAsString, applied to notAfter.
	 */
	public String getNotAfterAsString() {
		if (getNotAfter() != null) {
			java.text.SimpleDateFormat sdfmt1 = new java.text.SimpleDateFormat(
					"yyyy.MM.dd HH:mm:ss");
			StringBuilder dateStrBuilder = new StringBuilder(sdfmt1
					.format(getNotAfter()));
			return dateStrBuilder.toString();
		}
		return null;
	}

	/**
	 * Same format and null rule, applied to the signing time read from the signature.
	 */
	public String getSignedTimeFromOIDAsString() {
		if (getSignedTimeFromOID() != null) {
			java.text.SimpleDateFormat sdfmt1 = new java.text.SimpleDateFormat(
					"yyyy.MM.dd HH:mm:ss");
			StringBuilder dateStrBuilder = new StringBuilder(sdfmt1
					.format(signedTimeFromOID));
			return dateStrBuilder.toString();
		}
		return null;
	}

	public boolean isCertificateIsValid() {
		return certificateIsValid;
	}

	public void setCertificateIsValid(boolean certificateIsValid) {
		this.certificateIsValid = certificateIsValid;
	}

	/**
	 * True only when the signature, certificate and chain flags are all true; each starts false,
	 * so a result whose setters were never called reports failure.
	 */
	public boolean allCheckOk() {
		if (signatureIsValid && certificateIsValid && certificateChainIsValid) {
			return true;
		}
		return false;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public boolean getSignatureIsValid() {
		return signatureIsValid;
	}

	public void setSignatureIsValid(boolean signatureIsValid) {
		this.signatureIsValid = signatureIsValid;
	}

	public Date getSignedTimeFromOID() {
		return signedTimeFromOID;
	}

	public void setSignedTimeFromOID(Date signedTimeFromOID) {
		this.signedTimeFromOID = signedTimeFromOID;
	}

	public boolean isCertificateChainIsValid() {
		return certificateChainIsValid;
	}

	public void setCertificateChainIsValid(boolean certificateChainIsValid) {
		this.certificateChainIsValid = certificateChainIsValid;
	}

	public String getTroostRootSubjectCN() {
		return troostRootSubjectCN;
	}

	public void setTroostRootSubjectCN(String troostRootSubjectCN) {
		this.troostRootSubjectCN = troostRootSubjectCN;
	}

	public X509Certificate getSignatureCertificate() {
		return signatureCertificate;
	}

	public String getCertSN() {
		return certSN;
	}

	public void setCertSN(String certSN) {
		this.certSN = certSN;
	}

	public String getCertSubjectName() {
		return certSubjectName;
	}

	public void setCertSubjectName(String certSubjectName) {
		this.certSubjectName = certSubjectName;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Derives the certificate fields from the given certificate, which must not be null because
	 * its serial number is read at once. The serial is written as upper-case hex, so 255 becomes
	 * FF. If the subject cannot be encoded, the stack trace is printed and certSubjectName keeps
	 * its previous value, while the dates and algorithm are still set.
	 */
	public void setSignatureCertificate(X509Certificate signatureCertificate) {
		this.signatureCertificate = signatureCertificate;
		setCertSN(this.getSignatureCertificate().getSerialNumber().toString(16)
				.toUpperCase());
		try {
			setCertSubjectName(Util
					.getSubjectCommonName(this.getSignatureCertificate()));
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		setNotBefore(this.getSignatureCertificate().getNotBefore());
		setNotAfter(this.getSignatureCertificate().getNotAfter());
		setAlgorithm(signatureCertificate.getPublicKey().getAlgorithm());
	}
}
