/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

/**
 * Base of every ASN.1 value. decode(buffer, explicit, len): with explicit the value reads its own
 * tag and length, otherwise len is the length of its contents. encode returns the bytes written.
 */
public abstract class Asn1Type implements java.io.Serializable {

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        throw new Asn1Exception(getClass().getName() + ": decode is not supported");
    }

    public void decode(Asn1BerDecodeBuffer buffer) throws Asn1Exception, IOException {
        decode(buffer, true, 0);
    }

    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        throw new Asn1Exception(getClass().getName() + ": encode is not supported");
    }

    public int encode(Asn1BerEncodeBuffer buffer) throws Asn1Exception {
        return encode(buffer, true);
    }

    public int getLength() throws Asn1Exception {
        throw new Asn1Exception(getClass().getName() + " has no length");
    }

    /** Reads the tag and length, which must be the given tag. @return the length */
    public int matchTag(Asn1BerDecodeBuffer buffer, Asn1Tag tag) throws Asn1Exception, IOException {
        Asn1Tag read = new Asn1Tag();
        int len = buffer.decodeTagAndLength(read);
        if (!read.equals(tag) && !(tag.mClass == Asn1Tag.UNIV && read.sameKind(tag))) {
            throw new Asn1Exception("tag " + read + " where " + tag + " is expected, offset " + buffer.getByteCount());
        }
        return len;
    }

    public int matchTag(Asn1BerDecodeBuffer buffer, short tagClass, short form, int id)
        throws Asn1Exception, IOException {
        return matchTag(buffer, new Asn1Tag(tagClass, form, id));
    }

    /**
     * The contents octets of a primitive value, or of the primitive segments of a constructed one
     * (BER strings may be split).
     */
    static byte[] readContents(Asn1BerDecodeBuffer buffer, boolean explicit, int len, Asn1Tag tag)
        throws Asn1Exception, IOException {
        boolean constructed = false;
        if (explicit) {
            Asn1Tag read = new Asn1Tag();
            len = buffer.decodeTagAndLength(read);
            if (!read.sameKind(tag)) {
                throw new Asn1Exception("tag " + read + " where " + tag + " is expected, offset " + buffer.getByteCount());
            }
            constructed = read.mForm == Asn1Tag.CONS;
        }
        if (!constructed && len >= 0) {
            return buffer.readBytes(len);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Asn1BerDecodeContext context = new Asn1BerDecodeContext(buffer, len);
        while (!context.expired()) {
            out.write(readContents(buffer, true, 0, tag));
        }
        return out.toByteArray();
    }

    /** Writes contents and, when explicit, the tag and length before them. */
    static int writeContents(Asn1BerEncodeBuffer buffer, boolean explicit, byte[] contents, Asn1Tag tag) {
        buffer.copy(contents);
        int len = contents.length;
        if (explicit) {
            len += buffer.encodeTagAndLength(tag, contents.length);
        }
        return len;
    }
}
