/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

public class Asn1UTCTime extends Asn1Time {

    public Asn1UTCTime() {
        this("");
    }

    /** derRules: this stand-in always writes the DER form (seconds and "Z"). */
    public Asn1UTCTime(boolean derRules) {
        this("");
    }

    public Asn1UTCTime(String value) {
        super(value, 23, "yyMMddHHmmss");
    }
}
