/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

/** INTEGER that fits a long. */
public class Asn1Integer extends Asn1Type {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 2);

    public long value;

    public Asn1Integer() {
    }

    public Asn1Integer(long value) {
        this.value = value;
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        byte[] c = readContents(buffer, explicit, implicitLength, TAG);
        if (c.length == 0 || c.length > 8) {
            throw new Asn1Exception("INTEGER of " + c.length + " bytes does not fit");
        }
        long v = c[0];
        for (int i = 1; i < c.length; i++) {
            v = (v << 8) | (c[i] & 0xFF);
        }
        value = v;
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        return writeContents(buffer, explicit, java.math.BigInteger.valueOf(value).toByteArray(), TAG);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asn1Integer && ((Asn1Integer) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
