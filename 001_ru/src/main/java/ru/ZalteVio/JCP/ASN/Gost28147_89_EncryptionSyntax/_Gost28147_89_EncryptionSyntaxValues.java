/*
 * Holds three object identifier arcs in the int[] form that Asn1ObjectIdentifier takes: the GOST
 * 28147-89 algorithm and two of its parameter sets.
 */
package ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax;

/**
 * Object identifiers of the GOST 28147-89 encryption module (RFC 4357).
 */
public class _Gost28147_89_EncryptionSyntaxValues {

	public static final int[] id_Gost28147_89 = { 1, 2, 643, 2, 2, 21 };

	public static final int[] id_Gost28147_89_TestParamSet = { 1, 2, 643, 2, 2, 31, 0 };

	public static final int[] id_Gost28147_89_CryptoPro_A_ParamSet = { 1, 2, 643, 2, 2, 31, 1 };
}
