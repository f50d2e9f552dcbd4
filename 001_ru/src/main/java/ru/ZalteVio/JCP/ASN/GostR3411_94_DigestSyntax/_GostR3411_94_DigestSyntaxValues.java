package ru.ZalteVio.JCP.ASN.GostR3411_94_DigestSyntax;

/**
 * Object identifiers of the GOST R 34.11-94 digest module (RFC 4357).
 */
public class _GostR3411_94_DigestSyntaxValues {

	public static final int[] id_GostR3411_94 = { 1, 2, 643, 2, 2, 9 };

	public static final int[] id_GostR3411_94_TestParamSet = { 1, 2, 643, 2, 2, 30, 0 };

	public static final int[] id_GostR3411_94_CryptoProParamSet = { 1, 2, 643, 2, 2, 30, 1 };
}
