package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * OtherHashValue ::= OCTET STRING (RFC 5126): a hash value, SHA-1 when alone.
 */
public class OtherHashValue extends Asn1OctetString {

	public OtherHashValue() {
	}

	public OtherHashValue(byte[] value) {
		super(value);
	}
}
