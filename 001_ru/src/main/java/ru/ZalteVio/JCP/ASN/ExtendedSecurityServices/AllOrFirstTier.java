/*
 * Adds two named int constants to an INTEGER; encoding is the parent's, and values other than
 * these are not rejected here.
 */
package ru.ZalteVio.JCP.ASN.ExtendedSecurityServices;

import com.objsys.asn1j.runtime.Asn1Integer;

/**
 * AllOrFirstTier ::= INTEGER { allReceipts(0), firstTierRecipients(1) } (RFC 2634).
 */
public class AllOrFirstTier extends Asn1Integer {

	public static final int allReceipts = 0;
	public static final int firstTierRecipients = 1;

	public AllOrFirstTier() {
		super();
	}

	public AllOrFirstTier(long value) {
		super(value);
	}
}
