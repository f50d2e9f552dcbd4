/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

/** A value of a type not known at compile time: kept as its whole encoding (tag, length, contents). */
public class Asn1OpenType extends Asn1Type {

    public byte[] value;

    public Asn1OpenType() {
        value = new byte[0];
    }

    public Asn1OpenType(byte[] value) {
        this.value = value;
    }

    public Asn1OpenType(Asn1BerEncodeBuffer buffer) {
        this.value = buffer.getMsgCopy();
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        int start = buffer.getByteCount();
        buffer.skipElement();
        value = buffer.copyRange(start, buffer.getByteCount());
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        buffer.copy(value);
        return value.length;
    }

    @Override
    public int getLength() {
        return value.length;
    }
}
