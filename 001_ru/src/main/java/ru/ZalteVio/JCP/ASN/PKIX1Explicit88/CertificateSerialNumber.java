/*
 * An INTEGER held as a BigInteger, so serial numbers longer than 64 bits keep every digit;
 * encoding is the parent's.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BigInteger;

import java.math.BigInteger;

/**
 * CertificateSerialNumber ::= INTEGER, of any size.
 */
public class CertificateSerialNumber extends Asn1BigInteger {

	public CertificateSerialNumber() {
		super();
	}

	public CertificateSerialNumber(BigInteger value) {
		super(value);
	}
}
