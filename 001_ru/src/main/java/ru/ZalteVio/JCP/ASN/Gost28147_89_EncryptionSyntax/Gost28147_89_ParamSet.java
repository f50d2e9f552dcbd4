package ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

/**
 * OBJECT IDENTIFIER of a GOST 28147-89 parameter set.
 */
public class Gost28147_89_ParamSet extends Asn1ObjectIdentifier {

	public Gost28147_89_ParamSet() {
	}

	public Gost28147_89_ParamSet(int[] value) {
		super(value);
	}
}
