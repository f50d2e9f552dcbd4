package ru.ZalteVio.JCP.ASN.GostR3410_2001_PKISyntax;

/**
 * Object identifiers of the GOST R 34.10-2001 public key module (RFC 4357).
 */
public class _GostR3410_2001_PKISyntaxValues {

	public static final int[] id_GostR3410_2001 = { 1, 2, 643, 2, 2, 19 };

	public static final int[] id_GostR3410_2001DH = { 1, 2, 643, 2, 2, 98 };

	public static final int[] id_GostR3411_94_with_GostR3410_2001 = { 1, 2, 643, 2, 2, 3 };
}
