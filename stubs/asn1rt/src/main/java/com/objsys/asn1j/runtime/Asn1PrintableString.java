/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.nio.charset.StandardCharsets;

public class Asn1PrintableString extends Asn1CharString {

    public Asn1PrintableString() {
        this("");
    }

    public Asn1PrintableString(String value) {
        super(value, 19, StandardCharsets.US_ASCII);
    }
}
