/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

/** BOOLEAN: any non-zero octet reads as true, true is written as FF (DER). */
public class Asn1Boolean extends Asn1Type {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 1);

    public static final Asn1Boolean FALSE_VALUE = new Asn1Boolean(false);

    public boolean value;

    public Asn1Boolean() {
    }

    public Asn1Boolean(boolean value) {
        this.value = value;
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        byte[] c = readContents(buffer, explicit, implicitLength, TAG);
        if (c.length != 1) {
            throw new Asn1Exception("BOOLEAN of " + c.length + " bytes");
        }
        value = c[0] != 0;
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        return writeContents(buffer, explicit, new byte[] {(byte) (value ? 0xFF : 0)}, TAG);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asn1Boolean && ((Asn1Boolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }
}
