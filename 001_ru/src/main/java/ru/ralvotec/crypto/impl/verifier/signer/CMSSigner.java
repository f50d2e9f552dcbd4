/*
 * Adds CMS-specific values to the XML signer data: a signing time Date, a digest algorithm OID
 * string and a key string. All are plain settable fields with no checks, and the inherited
 * troostRootSubjectCN comes with them.
 */
package ru.ralvotec.crypto.impl.verifier.signer;

import java.util.Date;

public class CMSSigner extends XMLSigner {

	/**
	 * Starts null, so getSignedTimeFromOIDAsString returns null until a time is set.
	 */
	private Date signedTimeFromOID = null;
	private String digestAlgorithmOid;
	private String signKey;
	
	/**
	 * Formats with the shared per-instance dateFormat from Signer and returns null when no signing
	 * time is stored.
	 */
	public String getSignedTimeFromOIDAsString() {
		if (getSignedTimeFromOID() != null)
			return new StringBuilder(dateFormat.format(getSignedTimeFromOID())).toString();
		else return null;
	}



	public Date getSignedTimeFromOID() {
		return signedTimeFromOID;
	}



	public void setSignedTimeFromOID(Date signedTimeFromOID) {
		this.signedTimeFromOID = signedTimeFromOID;
	}



	public String getDigestAlgorithmOid() {
		return digestAlgorithmOid;
	}



	public void setDigestAlgorithmOid(String digestAlgorithmOid) {
		this.digestAlgorithmOid = digestAlgorithmOid;
	}


	public CMSSigner() {
		
	}



	public String getSignKey() {
		return signKey;
	}



	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}
	
	
}
