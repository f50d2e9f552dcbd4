/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.nio.charset.StandardCharsets;

public class Asn1NumericString extends Asn1CharString {

    public Asn1NumericString() {
        this("");
    }

    public Asn1NumericString(String value) {
        super(value, 18, StandardCharsets.US_ASCII);
    }
}
