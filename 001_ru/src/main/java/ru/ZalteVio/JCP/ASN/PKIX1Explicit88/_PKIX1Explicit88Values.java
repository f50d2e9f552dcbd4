package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax._CryptographicMessageSyntaxValues;

/**
 * Value sets of the PKIX1Explicit88 module that the table constraints of AlgorithmIdentifier,
 * Attribute and AttributeTypeAndValue look up: the GOST algorithms of Lite_PKIX1Explicit88Values,
 * and the signed attributes of CMS (content type, message digest, signing time), whose values the
 * CMS verifier reads typed.
 */
public class _PKIX1Explicit88Values {

	public static final ALGORITHM_ID[] SupportedAlgorithms = Lite_PKIX1Explicit88Values.SupportedAlgorithms;

	public static final ATTRIBUTE_CLASS[] SupportedAttributes = {
		_CryptographicMessageSyntaxValues.contentType,
		_CryptographicMessageSyntaxValues.messageDigest,
		_CryptographicMessageSyntaxValues.signingTime
	};
}
