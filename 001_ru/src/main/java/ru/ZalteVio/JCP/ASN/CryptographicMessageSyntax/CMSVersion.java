/*
 * Integer version number for CMS structures, with named values v0 to v4; the class itself adds no
 * range check, so other values pass through.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Integer;

/**
 * CMSVersion ::= INTEGER { v0(0), v1(1), v2(2), v3(3), v4(4) } (RFC 3852).
 */
public class CMSVersion extends Asn1Integer {

	public static final int v0 = 0;
	public static final int v1 = 1;
	public static final int v2 = 2;
	public static final int v3 = 3;
	public static final int v4 = 4;

	public CMSVersion() {
		super();
	}

	public CMSVersion(long value) {
		super(value);
	}
}
