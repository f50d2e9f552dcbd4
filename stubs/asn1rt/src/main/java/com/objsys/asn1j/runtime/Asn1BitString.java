/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.util.BitSet;

/** BIT STRING: numbits bits, bit 0 the high bit of value[0]. */
public class Asn1BitString extends Asn1Type {

    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, 3);

    public int numbits;
    public byte[] value;

    public Asn1BitString() {
        value = new byte[0];
    }

    public Asn1BitString(int numbits, byte[] value) {
        this.numbits = numbits;
        this.value = value;
    }

    public Asn1BitString(boolean[] bits) {
        this(bits.length, new byte[(bits.length + 7) / 8]);
        for (int i = 0; i < bits.length; i++) {
            set(i, bits[i]);
        }
    }

    public Asn1BitString(BitSet bits) {
        this(bits.length(), new byte[(bits.length() + 7) / 8]);
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            set(i, true);
        }
    }

    /** Text of 0 and 1 digits, bit 0 first. */
    public Asn1BitString(String bits) throws Asn1ValueParseException {
        this(bits.length(), new byte[(bits.length() + 7) / 8]);
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c != '0' && c != '1') {
                throw new Asn1ValueParseException("not a bit string: " + bits);
            }
            set(i, c == '1');
        }
    }

    public void set(int bit, boolean on) {
        if (bit >= value.length * 8) {
            byte[] grown = new byte[bit / 8 + 1];
            System.arraycopy(value, 0, grown, 0, value.length);
            value = grown;
        }
        if (on) {
            value[bit / 8] |= (byte) (0x80 >> (bit % 8));
        } else {
            value[bit / 8] &= (byte) ~(0x80 >> (bit % 8));
        }
        if (bit >= numbits) {
            numbits = bit + 1;
        }
    }

    public boolean isSet(int bit) {
        return bit < numbits && (value[bit / 8] & (0x80 >> (bit % 8))) != 0;
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        byte[] c = readContents(buffer, explicit, implicitLength, TAG);
        if (c.length == 0 || (c[0] & 0xFF) > 7) {
            throw new Asn1Exception("malformed BIT STRING");
        }
        value = new byte[c.length - 1];
        System.arraycopy(c, 1, value, 0, value.length);
        numbits = value.length * 8 - (c[0] & 0xFF);
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        int bytes = (numbits + 7) / 8;
        byte[] c = new byte[bytes + 1];
        c[0] = (byte) (bytes * 8 - numbits);
        System.arraycopy(value, 0, c, 1, Math.min(bytes, value.length));
        return writeContents(buffer, explicit, c, TAG);
    }

    @Override
    public int getLength() {
        return numbits;
    }
}
