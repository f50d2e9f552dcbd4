/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** The elements of a SEQUENCE come in the wrong order. */
public class Asn1SeqOrderException extends Asn1Exception {

    public Asn1SeqOrderException() {
        super("sequence elements out of order");
    }
}
