/*
 * ASN.1 INTEGER type used for the modulus field of RsaPubKey.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Integer;

public class RsaModulus extends Asn1Integer {
	public RsaModulus() {}
    public RsaModulus(long value) { super(value); }
}
