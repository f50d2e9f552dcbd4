/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

/** Walks the elements inside one constructed value of a given length (-1: indefinite). */
public class Asn1BerDecodeContext {

    private final Asn1BerDecodeBuffer buffer;
    private final int start;
    private final int length;
    private boolean ended;

    public Asn1BerDecodeContext(Asn1BerDecodeBuffer buffer, int length) {
        this.buffer = buffer;
        this.start = buffer.getByteCount();
        this.length = length;
    }

    public boolean expired() {
        if (length >= 0) {
            return buffer.getByteCount() - start >= length;
        }
        if (!ended) {
            ended = buffer.matchEOC();
        }
        return ended || buffer.atEnd();
    }

    /**
     * Whether the next element has the given tag. With consume, its tag and length are read and
     * the length is put into elemLen; otherwise the buffer stays before the tag.
     */
    public boolean matchElemTag(short tagClass, short form, int id, IntHolder elemLen, boolean consume)
        throws Asn1Exception, IOException {
        if (expired()) {
            return false;
        }
        Asn1Tag tag = buffer.peekTag();
        boolean match = tag.mClass == tagClass && tag.mIDCode == id
            && (tag.mForm == form || tagClass == Asn1Tag.UNIV);
        if (match && consume) {
            elemLen.value = buffer.decodeTagAndLength(tag);
        }
        return match;
    }
}
