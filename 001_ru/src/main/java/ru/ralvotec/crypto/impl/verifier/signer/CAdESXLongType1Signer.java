/*
 * Holds the signature timestamp and CAdES-C timestamp of a CAdES-X Long Type 1 signer. The
 * AsString getters format them with the dateFormat inherited from Signer, and toString shows them
 * only when both are set.
 */
package ru.ralvotec.crypto.impl.verifier.signer;

import java.util.Date;

public class CAdESXLongType1Signer extends CAdESSigner {

	
	private Date signatureTimestamp;
	private Date cadesCTimestamp;
	
	
	
	public CAdESXLongType1Signer() {
		
	}



	public Date getSignatureTimestamp() {
		return signatureTimestamp;
	}





	public Date getCadesCTimestamp() {
		return cadesCTimestamp;
	}





	public void setSignatureTimestamp(Date signatureTimestamp) {
		this.signatureTimestamp = signatureTimestamp;
	}





	public void setCadesCTimestamp(Date cadesCTimestamp) {
		this.cadesCTimestamp = cadesCTimestamp;
	}
	
	
	/**
	 * Returns null instead of formatting when the timestamp is unset, so callers must handle null;
	 * the same rule applies to getCadesCTimestampAsString.
	 */
	public String getSignatureTimestampAsString() {
		if (getSignatureTimestamp() != null) 
			return new StringBuilder(dateFormat.format(getSignatureTimestamp())).toString();
		else
			return null;
	}
	
	public String getCadesCTimestampAsString() {
		if (getCadesCTimestamp() != null)
			return new StringBuilder(dateFormat.format(getCadesCTimestamp())).toString();
		else
			return null;
	}
	
	
	@Override
	public String toString() {
		// The detailed label needs both timestamps set. If either is missing, it falls back to
		// super.toString, which neither CAdESSigner nor Signer overrides, so the result is
		// Object's class-name-and-hash form.
		if (signatureTimestamp != null && cadesCTimestamp != null) {
		
			// The labels call the signature timestamp internal and the CAdES-C timestamp external.
			// Lines are separated by CRLF plus a tab, and the serial is printed in decimal.
			return String.format(   "(CAdES-X Long Type 1) SN=%s, %s\r\n\t" +
											"Внутренний штамп времени: %s\r\n\t" +
											"Внешний штамп времени: %s",
											
											certificate.getSerialNumber().toString(),
											certificate.getSubjectDN(),
											getSignatureTimestampAsString(),
											getCadesCTimestampAsString());
		}
		else 
			return super.toString();
	}
	
}
