/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** ENUMERATED: an integer value under universal tag 10. */
public class Asn1Enumerated extends Asn1Integer {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 10);

    public Asn1Enumerated() {
    }

    public Asn1Enumerated(int value) {
        super(value);
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, java.io.IOException {
        if (explicit) {
            implicitLength = matchTag(buffer, TAG);
        }
        super.decode(buffer, false, implicitLength);
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        int len = super.encode(buffer, false);
        return explicit ? len + buffer.encodeTagAndLength(TAG, len) : len;
    }
}
