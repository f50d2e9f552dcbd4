/*
 * Reuses the GOST R 34.10-94 public key parameter type unchanged under the 2001 name, so decoding
 * and encoding are inherited. The three-argument constructor passes an encryption parameter set to
 * the parent. The two-argument constructor defers to the parent's two-argument form, which takes
 * no such set, for the optional field.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_2001_PKISyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_ParamSet;
import ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax.GostR3410_94_PublicKeyParameters;

/**
 * GOST R 34.10-2001 public key parameters: the same SEQUENCE as for GOST R 34.10-94
 * (publicKeyParamSet, digestParamSet, optional encryptionParamSet), RFC 4491.
 */
public class GostR3410_2001_PublicKeyParameters extends GostR3410_94_PublicKeyParameters
{
	public GostR3410_2001_PublicKeyParameters()
	{
	}

	public GostR3410_2001_PublicKeyParameters( Asn1ObjectIdentifier publicKeyParamSet
                                             , Asn1ObjectIdentifier digestParamSet
                                             , Gost28147_89_ParamSet encryptionParamSet )
	{
		super( publicKeyParamSet, digestParamSet, encryptionParamSet );
	}

	public GostR3410_2001_PublicKeyParameters( Asn1ObjectIdentifier publicKeyParamSet
                                             , Asn1ObjectIdentifier digestParamSet )
	{
		super( publicKeyParamSet, digestParamSet );
	}
}
