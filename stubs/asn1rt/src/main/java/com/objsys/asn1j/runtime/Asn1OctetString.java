/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

public class Asn1OctetString extends Asn1Type implements Comparable<Asn1OctetString> {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 4);

    public byte[] value;

    public Asn1OctetString() {
        value = new byte[0];
    }

    public Asn1OctetString(byte[] value) {
        this.value = value;
    }

    public Asn1OctetString(byte[] buffer, int offset, int length) {
        this.value = java.util.Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /** Hexadecimal text, also in ASN.1 value form '0A1B'H. */
    public Asn1OctetString(String hex) throws Asn1ValueParseException {
        String h = hex.trim();
        if (h.startsWith("'") && (h.endsWith("'H") || h.endsWith("'h"))) {
            h = h.substring(1, h.length() - 2);
        }
        if (h.length() % 2 != 0) {
            throw new Asn1ValueParseException("odd number of hex digits: " + hex);
        }
        value = new byte[h.length() / 2];
        for (int i = 0; i < value.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new Asn1ValueParseException("not hexadecimal: " + hex);
            }
            value[i] = (byte) ((hi << 4) | lo);
        }
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        value = readContents(buffer, explicit, implicitLength, TAG);
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        return writeContents(buffer, explicit, value, TAG);
    }

    @Override
    public int getLength() {
        return value.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asn1OctetString && java.util.Arrays.equals(((Asn1OctetString) o).value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    /** Unsigned octet order, shorter first on a common prefix: the order of DER SET OF elements. */
    @Override
    public int compareTo(Asn1OctetString o) {
        int n = Math.min(value.length, o.value.length);
        for (int i = 0; i < n; i++) {
            int d = (value[i] & 0xFF) - (o.value[i] & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return value.length - o.value.length;
    }
}
