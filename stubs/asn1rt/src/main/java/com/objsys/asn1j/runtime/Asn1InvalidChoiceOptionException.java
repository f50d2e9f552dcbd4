/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** A CHOICE holds no option, or the input carries a tag none of its options has. */
public class Asn1InvalidChoiceOptionException extends Asn1Exception {

    public Asn1InvalidChoiceOptionException() {
        super("invalid choice option");
    }

    public Asn1InvalidChoiceOptionException(Asn1BerDecodeBuffer buffer, Asn1Tag tag) {
        super("invalid choice option " + tag + " at offset " + buffer.getByteCount());
    }
}
