/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** A required element of a SEQUENCE is absent from the input. */
public class Asn1MissingRequiredException extends Asn1Exception {

    public Asn1MissingRequiredException() {
        super("missing required element");
    }

    public Asn1MissingRequiredException(Asn1BerDecodeBuffer buffer) {
        super("missing required element at offset " + buffer.getByteCount());
    }

    public Asn1MissingRequiredException(String name) {
        super("missing required element " + name);
    }
}
