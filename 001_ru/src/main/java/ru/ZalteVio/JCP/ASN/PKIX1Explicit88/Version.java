package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Integer;

/**
 * Version ::= INTEGER { v1(0), v2(1), v3(2) } of a certificate.
 */
public class Version extends Asn1Integer {

	public static final int v1 = 0;
	public static final int v2 = 1;
	public static final int v3 = 2;

	public Version() {
		super();
	}

	public Version(long value) {
		super(value);
	}
}
