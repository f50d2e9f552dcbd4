/*
 * Gives the CertifiedAttributes type its own name while reusing AttributeCertificate entirely:
 * both constructors pass their arguments to the parent, and decoding and encoding are inherited
 * unchanged.
 */
package ru.ZalteVio.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax;

import com.objsys.asn1j.runtime.Asn1BitString;
import com.objsys.asn1j.runtime.Asn1OpenType;

import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.AttributeCertificate;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * CertifiedAttributes ::= AttributeCertificate (RFC 3126).
 */
public class CertifiedAttributes extends AttributeCertificate {

	public CertifiedAttributes() {
		super();
	}

	public CertifiedAttributes(Asn1OpenType acinfo, AlgorithmIdentifier signatureAlgorithm,
		Asn1BitString signatureValue)
	{
		super(acinfo, signatureAlgorithm, signatureValue);
	}
}
