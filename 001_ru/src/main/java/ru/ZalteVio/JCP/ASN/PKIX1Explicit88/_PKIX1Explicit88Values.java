package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

/**
 * Value sets of the PKIX1Explicit88 module that the table constraints of AlgorithmIdentifier,
 * Attribute and AttributeTypeAndValue look up: the GOST algorithms of Lite_PKIX1Explicit88Values.
 */
public class _PKIX1Explicit88Values {

	public static final ALGORITHM_ID[] SupportedAlgorithms = Lite_PKIX1Explicit88Values.SupportedAlgorithms;

	public static final ATTRIBUTE_CLASS[] SupportedAttributes = Lite_PKIX1Explicit88Values.SupportedAttributes;
}
