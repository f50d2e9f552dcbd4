/*
 * Bit string of key-usage flags where each constant gives a bit index, so digitalSignature is bit
 * 0 and decipherOnly is bit 8.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BitString;

/**
 * KeyUsage ::= BIT STRING (RFC 5280); the constants are bit positions.
 */
public class KeyUsage extends Asn1BitString {

	public static final int digitalSignature = 0;
	public static final int nonRepudiation = 1;
	public static final int keyEncipherment = 2;
	public static final int dataEncipherment = 3;
	public static final int keyAgreement = 4;
	public static final int keyCertSign = 5;
	public static final int cRLSign = 6;
	public static final int encipherOnly = 7;
	public static final int decipherOnly = 8;

	public KeyUsage() {
	}

	/**
	 * numbits and value go straight to the Asn1BitString constructor, so a value that sets
	 * decipherOnly needs numbits of at least 9.
	 */
	public KeyUsage(int numbits, byte[] value) {
		super(numbits, value);
	}
}
