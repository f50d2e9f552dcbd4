/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.nio.charset.StandardCharsets;

public class Asn1BMPString extends Asn1CharString {

    public Asn1BMPString() {
        this("");
    }

    public Asn1BMPString(String value) {
        super(value, 30, StandardCharsets.UTF_16BE);
    }
}
