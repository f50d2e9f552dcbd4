/*
 * Holds object identifier arcs as int arrays, all starting 1, 2, 643, 2, 2 and told apart by their
 * later arcs. It also holds a table of algorithm identifiers that pairs one of these arcs with a
 * parameters object.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

import ru.ZalteVio.JCP.ASN.Cryptographic_Gost_Useful_Definitions.ALGORITHM_IDENTIFIER;

public class _GostR3410_94_PKISyntaxValues
{
	public static final int[] id_GostR3410_94 = new int[]
	{
		1, 2, 643, 2, 2, 20
	};
	public static final int[] id_GostR3410_94DH = new int[]
	{
		1, 2, 643, 2, 2, 99
	};
	public static final int[] id_GostR3411_94_with_GostR3410_94 = new int[]
	{
		1, 2, 643, 2, 2, 4
	};
	/**
	 * The parameter-set identifiers carry a seventh arc, and they fall into two groups: those
	 * under arc 32 and those under arc 33.
	 */
	public static final int[] id_GostR3410_94_TestParamSet = new int[]
	{
		1, 2, 643, 2, 2, 32, 0
	};
	public static final int[] id_GostR3410_94_ZalteVio_A_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 32, 2
	};
	public static final int[] id_GostR3410_94_ZalteVio_B_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 32, 3
	};
	public static final int[] id_GostR3410_94_ZalteVio_C_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 32, 4
	};
	public static final int[] id_GostR3410_94_ZalteVio_D_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 32, 5
	};
	public static final int[] id_GostR3410_94_ZalteVio_XchA_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 33, 1
	};
	public static final int[] id_GostR3410_94_ZalteVio_XchB_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 33, 2
	};
	public static final int[] id_GostR3410_94_ZalteVio_XchC_ParamSet = new int[]
	{
		1, 2, 643, 2, 2, 33, 3
	};
	/**
	 * Its single entry links id_GostR3410_94 to a GostR3410_94_PublicKeyParameters built with the
	 * no-argument constructor, so all three of its fields are null.
	 */
	public static final ALGORITHM_IDENTIFIER[] GostR3410_94_PublicKeyAlgorithms = new ALGORITHM_IDENTIFIER[]
	{
		new ALGORITHM_IDENTIFIER( new Asn1ObjectIdentifier( id_GostR3410_94 ), new GostR3410_94_PublicKeyParameters() )
	};
}
