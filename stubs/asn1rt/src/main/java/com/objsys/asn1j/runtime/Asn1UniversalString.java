/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

public class Asn1UniversalString extends Asn1CharString {

    public Asn1UniversalString() {
        this("");
    }

    public Asn1UniversalString(String value) {
        super(value, 28, java.nio.charset.Charset.forName("UTF-32BE"));
    }
}
