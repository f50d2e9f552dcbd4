/*
 * Signature algorithm identifier with no fields or checks of its own; its constructors hand their
 * arguments to AlgorithmIdentifier, so it encodes exactly as that type does.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * SignatureAlgorithmIdentifier ::= AlgorithmIdentifier.
 */
public class SignatureAlgorithmIdentifier extends AlgorithmIdentifier {

	public SignatureAlgorithmIdentifier() {
		super();
	}

	public SignatureAlgorithmIdentifier(int[] id) {
		super(id);
	}

	public SignatureAlgorithmIdentifier(int[] id, Asn1Type parameters) {
		super(id, parameters);
	}
}
