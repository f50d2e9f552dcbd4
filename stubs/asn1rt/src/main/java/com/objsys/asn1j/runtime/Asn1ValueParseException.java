/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** A value given as text cannot be parsed. */
public class Asn1ValueParseException extends Asn1Exception {

    public Asn1ValueParseException(String message) {
        super(message);
    }
}
