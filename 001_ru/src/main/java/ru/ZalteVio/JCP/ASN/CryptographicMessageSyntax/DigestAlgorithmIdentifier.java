/*
 * Digest algorithm identifier with no fields or checks of its own. Each constructor passes its
 * arguments to AlgorithmIdentifier, so it encodes and decodes exactly as that type does.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * DigestAlgorithmIdentifier ::= AlgorithmIdentifier.
 */
public class DigestAlgorithmIdentifier extends AlgorithmIdentifier {

	public DigestAlgorithmIdentifier() {
		super();
	}

	public DigestAlgorithmIdentifier(Asn1ObjectIdentifier algorithm) {
		super(algorithm);
	}

	public DigestAlgorithmIdentifier(int[] id) {
		super(id);
	}

	public DigestAlgorithmIdentifier(int[] id, Asn1Type parameters) {
		super(id, parameters);
	}
}
