/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Asn1ObjectIdentifier extends Asn1Type {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 6);

    public int[] value;

    public Asn1ObjectIdentifier() {
    }

    public Asn1ObjectIdentifier(int[] value) {
        this.value = value;
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        byte[] c = readContents(buffer, explicit, implicitLength, TAG);
        int[] arcs = new int[c.length + 1];
        int n = 0;
        long arc = 0;
        for (int i = 0; i < c.length; i++) {
            arc = (arc << 7) | (c[i] & 0x7F);
            if ((c[i] & 0x80) == 0) {
                if (n == 0) {
                    int first = (int) Math.min(arc / 40, 2);
                    arcs[n++] = first;
                    arcs[n++] = (int) (arc - first * 40L);
                } else {
                    arcs[n++] = (int) arc;
                }
                arc = 0;
            }
        }
        if (n < 2) {
            throw new Asn1Exception("malformed OBJECT IDENTIFIER");
        }
        value = Arrays.copyOf(arcs, n);
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        if (value == null || value.length < 2) {
            throw new Asn1Exception("OBJECT IDENTIFIER needs at least two arcs");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < value.length; i++) {
            long arc = i == 1 ? value[0] * 40L + value[1] : value[i];
            int shift = 0;
            while ((arc >>> (shift + 7)) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write((int) ((arc >>> shift) & 0x7F) | 0x80);
            }
            out.write((int) (arc & 0x7F));
        }
        return writeContents(buffer, explicit, out.toByteArray(), TAG);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asn1ObjectIdentifier && Arrays.equals(((Asn1ObjectIdentifier) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; value != null && i < value.length; i++) {
            sb.append(i == 0 ? "" : ".").append(value[i]);
        }
        return sb.toString();
    }
}
