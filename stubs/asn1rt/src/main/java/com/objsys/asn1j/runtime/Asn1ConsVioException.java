/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** A value breaks a constraint of its type (size, range). */
public class Asn1ConsVioException extends Asn1Exception {

    public Asn1ConsVioException(String name, int value) {
        super("constraint violated: " + name + " = " + value);
    }

    public Asn1ConsVioException(String name, long value) {
        super("constraint violated: " + name + " = " + value);
    }

    public Asn1ConsVioException(String name, String value) {
        super("constraint violated: " + name + " = " + value);
    }
}
