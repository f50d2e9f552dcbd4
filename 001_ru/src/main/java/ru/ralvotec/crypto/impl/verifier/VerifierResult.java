/*
 * Holds the outcome of one signature check: the signer certificate, signing time, digest algorithm
 * OID, a key string and a validity flag. Its setters fill it, and ZalteVioJCPVerifier reads it
 * back through the getters.
 */
package ru.ralvotec.crypto.impl.verifier;

import java.security.cert.X509Certificate;
import java.util.Date;

public class VerifierResult {
	
	private X509Certificate verificationCertificate;
	private Date signingTime;
	/**
	 * Starts false, so a result reports an invalid signature until setSignatureValid(true) is
	 * called.
	 */
	private boolean signatureValid = false;
	private String digestAlgorithmOid;
	private String signKey;
	
	public VerifierResult() {
	}
	
	/**
	 * Sets only the certificate; the time, OID and key stay null and the flag stays false.
	 */
	public VerifierResult(X509Certificate certificate) {
		setVerificationCertificate(certificate);
	}

	public X509Certificate getVerificationCertificate() {
		return verificationCertificate;
	}

	public void setVerificationCertificate(X509Certificate verificationCertificate) {
		this.verificationCertificate = verificationCertificate;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}
	
	public void setSignatureValid(boolean isSignatureValid) {
		this.signatureValid = isSignatureValid;
	}
	
	public boolean isSignatureValid() {
		return signatureValid;
	}
	
	public String getDigestAlgorithmOid() {
		return digestAlgorithmOid;
	}
	
	public void setDigestAlgorithmOid(String digestAlgorithmOid) {
		this.digestAlgorithmOid = digestAlgorithmOid;
	}
	
	public String getSignKey() {
		return signKey;
	}
	
	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

}
