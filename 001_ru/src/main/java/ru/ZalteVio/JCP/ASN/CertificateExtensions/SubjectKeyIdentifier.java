/*
 * Octet string holding a key identifier; both constructors pass straight to Asn1OctetString and
 * add no checks.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * SubjectKeyIdentifier ::= KeyIdentifier ::= OCTET STRING.
 */
public class SubjectKeyIdentifier extends Asn1OctetString {

	public SubjectKeyIdentifier() {
		super();
	}

	public SubjectKeyIdentifier(byte[] value) {
		super(value);
	}
}
