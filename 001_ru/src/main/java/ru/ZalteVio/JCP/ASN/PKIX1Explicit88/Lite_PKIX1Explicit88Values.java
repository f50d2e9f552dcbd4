/*
 * Holds the algorithm and attribute tables as static constants. Each ALGORITHM_ID pairs an object
 * identifier, built from an int array in one of the GOST syntax value classes, with an ASN.1 type
 * instance for its parameters, and SupportedAlgorithms gathers a set of them for callers to
 * search. All values are built once during class initialization, in textual order.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_Parameters;
import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax._Gost28147_89_EncryptionSyntaxValues;
import ru.ZalteVio.JCP.ASN.GostR3410_2001_PKISyntax._GostR3410_2001_PKISyntaxValues;
import ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax.GostR3410_94_PublicKeyParameters;
import ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax._GostR3410_94_PKISyntaxValues;
import ru.ZalteVio.JCP.ASN.GostR3411_94_DigestSyntax._GostR3411_94_DigestSyntaxValues;

public class Lite_PKIX1Explicit88Values {
	/**
	 * Kept as a plain int array of arcs rather than an Asn1ObjectIdentifier, unlike the entries
	 * below.
	 */
	public static final int[] id_ce = {2, 5, 29};
	public static final ALGORITHM_ID gost94PubKey =
		new ALGORITHM_ID(
			new Asn1ObjectIdentifier(_GostR3410_94_PKISyntaxValues.id_GostR3410_94),
			new _gost94PubKey_Type());

	public static final ALGORITHM_ID gost94DHPubKey =
		new ALGORITHM_ID(
			new Asn1ObjectIdentifier(_GostR3410_94_PKISyntaxValues.id_GostR3410_94DH),
			new _gost94DHPubKey_Type());

	public static final ALGORITHM_ID gost94WithGostR341094SigParams =
		new ALGORITHM_ID(
		new Asn1ObjectIdentifier(_GostR3410_94_PKISyntaxValues.id_GostR3411_94_with_GostR3410_94),
		new GostR3410_94_PublicKeyParameters());
	/**
	 * Shares its object identifier with gost94WithGostR341094SigParams and differs only in the
	 * parameter type; only this NULLParams variant appears in SupportedAlgorithms.
	 */
	public static final ALGORITHM_ID gost94WithGostR341094SigNULLParams =
		new ALGORITHM_ID(
		new Asn1ObjectIdentifier(_GostR3410_94_PKISyntaxValues.id_GostR3411_94_with_GostR3410_94),
		new NULLParams());

	public static final ALGORITHM_ID gost2001PubKey =
		new ALGORITHM_ID(new Asn1ObjectIdentifier(_GostR3410_2001_PKISyntaxValues.id_GostR3410_2001),
		new _gost2001PubKey_Type());

	public static final ALGORITHM_ID gost2001DHPubKey =
		new ALGORITHM_ID(new Asn1ObjectIdentifier(_GostR3410_2001_PKISyntaxValues.id_GostR3410_2001DH),
		new _gost2001DHPubKey_Type());
		
	public static final ALGORITHM_ID gost2001WithGostR341094SigNULLParams =
		new ALGORITHM_ID(
		new Asn1ObjectIdentifier(_GostR3410_2001_PKISyntaxValues.id_GostR3411_94_with_GostR3410_2001),
		new NULLParams());

	public static final ALGORITHM_ID gost2814789Params =
		new ALGORITHM_ID(
		new Asn1ObjectIdentifier(_Gost28147_89_EncryptionSyntaxValues.id_Gost28147_89),
		new Gost28147_89_Parameters());

	public static final ALGORITHM_ID gostR341194DigestParams =
		new ALGORITHM_ID(
		new Asn1ObjectIdentifier(_GostR3411_94_DigestSyntaxValues.id_GostR3411_94),
		new _gostR341194DigestParams_Type());

	/**
	 * Empty array, so a search through it finds nothing.
	 */
	public static final ATTRIBUTE_CLASS[] SupportedAttributes =
		new ATTRIBUTE_CLASS[] {
	};

	/**
	 * Must stay below the fields it lists, because a static initializer that names a later static
	 * field by simple name is an illegal forward reference in Java. It holds eight entries.
	 */
	public static final ALGORITHM_ID[] SupportedAlgorithms =
		new ALGORITHM_ID[] {
	    gost94PubKey, gost94DHPubKey,
            gost94WithGostR341094SigNULLParams,
	    gost2001PubKey, gost2001DHPubKey,            
	    gost2001WithGostR341094SigNULLParams,
	    gost2814789Params, gostR341194DigestParams
	};

}
