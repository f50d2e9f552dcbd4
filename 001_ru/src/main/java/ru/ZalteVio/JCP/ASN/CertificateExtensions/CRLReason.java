/*
 * ASN.1 ENUMERATED value for a revocation reason; the constants are the allowed values, and the
 * value passes straight to Asn1Enumerated.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1Enumerated;

/**
 * CRLReason ::= ENUMERATED (RFC 5280).
 */
public class CRLReason extends Asn1Enumerated {

	public static final int unspecified = 0;
	public static final int keyCompromise = 1;
	public static final int cACompromise = 2;
	public static final int affiliationChanged = 3;
	public static final int superseded = 4;
	public static final int cessationOfOperation = 5;
	public static final int certificateHold = 6;
	/**
	 * No constant is defined for 7; the numbering jumps from certificateHold to removeFromCRL.
	 */
	public static final int removeFromCRL = 8;
	public static final int privilegeWithdrawn = 9;
	public static final int aACompromise = 10;

	public CRLReason() {
	}

	public CRLReason(int value) {
		super(value);
	}
}
