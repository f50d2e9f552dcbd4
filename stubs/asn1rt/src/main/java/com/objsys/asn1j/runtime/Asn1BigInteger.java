/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.math.BigInteger;

/** INTEGER of any size (certificate serial numbers). */
public class Asn1BigInteger extends Asn1Type {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 2);

    public BigInteger value;

    public Asn1BigInteger() {
        value = BigInteger.ZERO;
    }

    public Asn1BigInteger(BigInteger value) {
        this.value = value;
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        byte[] c = readContents(buffer, explicit, implicitLength, TAG);
        if (c.length == 0) {
            throw new Asn1Exception("INTEGER without contents");
        }
        value = new BigInteger(c);
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        return writeContents(buffer, explicit, value.toByteArray(), TAG);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asn1BigInteger && ((Asn1BigInteger) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
