/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads BER data front to back; mark/reset rewind to a saved position. */
public class Asn1BerDecodeBuffer {

    private final byte[] data;
    private int pos;
    private int markPos;

    public Asn1BerDecodeBuffer(byte[] data) {
        this.data = data;
    }

    public Asn1BerDecodeBuffer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        this.data = out.toByteArray();
    }

    public int getByteCount() {
        return pos;
    }

    public boolean atEnd() {
        return pos >= data.length;
    }

    public void mark(int readLimit) {
        markPos = pos;
    }

    public void reset() {
        pos = markPos;
    }

    public int read() throws IOException {
        if (pos >= data.length) {
            throw new java.io.EOFException("end of ASN.1 data at offset " + pos);
        }
        return data[pos++] & 0xFF;
    }

    public byte[] readBytes(int len) throws IOException {
        if (len < 0 || pos + len > data.length) {
            throw new java.io.EOFException("ASN.1 element of " + len + " bytes runs past the data at offset " + pos);
        }
        byte[] out = new byte[len];
        System.arraycopy(data, pos, out, 0, len);
        pos += len;
        return out;
    }

    /** The bytes between two offsets, for open types that keep their raw encoding. */
    byte[] copyRange(int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }

    public void decodeTag(Asn1Tag tag) throws IOException {
        int b = read();
        tag.mClass = (short) (b & 0xC0);
        tag.mForm = (short) (b & 0x20);
        int id = b & 0x1F;
        if (id == 0x1F) {
            id = 0;
            do {
                b = read();
                id = (id << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        tag.mIDCode = id;
    }

    /** @return the length, or -1 for the indefinite form */
    public int decodeLength() throws IOException, Asn1Exception {
        int b = read();
        if (b < 0x80) {
            return b;
        }
        if (b == 0x80) {
            return -1;
        }
        int n = b & 0x7F;
        if (n > 4) {
            throw new Asn1Exception("ASN.1 length of " + n + " bytes is too large");
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | read();
        }
        if (len < 0) {
            throw new Asn1Exception("negative ASN.1 length");
        }
        return len;
    }

    public int decodeTagAndLength(Asn1Tag tag) throws Asn1Exception, IOException {
        decodeTag(tag);
        return decodeLength();
    }

    public Asn1Tag peekTag() throws IOException {
        int saved = pos;
        Asn1Tag tag = new Asn1Tag();
        decodeTag(tag);
        pos = saved;
        return tag;
    }

    /** True (and the two bytes consumed) when an end-of-contents marker of an indefinite length follows. */
    boolean matchEOC() {
        if (pos + 1 < data.length && data[pos] == 0 && data[pos + 1] == 0) {
            pos += 2;
            return true;
        }
        return false;
    }

    /** Skips one whole element (tag, length and contents). */
    void skipElement() throws Asn1Exception, IOException {
        Asn1Tag tag = new Asn1Tag();
        int len = decodeTagAndLength(tag);
        if (len >= 0) {
            readBytes(len);
        } else {
            while (!matchEOC()) {
                skipElement();
            }
        }
    }
}
