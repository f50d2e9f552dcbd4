/*
 * Octet string for signature bytes; the constructors add nothing to Asn1OctetString.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * SignatureValue ::= OCTET STRING.
 */
public class SignatureValue extends Asn1OctetString {

	public SignatureValue() {
		super();
	}

	public SignatureValue(byte[] value) {
		super(value);
	}
}
