/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Writes BER back to front: each component is written before the tag and length that wrap it,
 * so a length is always known when its header is written.
 */
public class Asn1BerEncodeBuffer {

    private byte[] data = new byte[1024];
    private int offset = data.length;

    public Asn1BerEncodeBuffer() {
    }

    public void reset() {
        offset = data.length;
    }

    public int getMsgLength() {
        return data.length - offset;
    }

    private void ensure(int n) {
        if (offset < n) {
            int used = data.length - offset;
            int size = Math.max(data.length * 2, used + n + 1024);
            byte[] grown = new byte[size];
            System.arraycopy(data, offset, grown, size - used, used);
            data = grown;
            offset = size - used;
        }
    }

    public void copy(byte b) {
        ensure(1);
        data[--offset] = b;
    }

    public void copy(byte[] bytes) {
        ensure(bytes.length);
        offset -= bytes.length;
        System.arraycopy(bytes, 0, data, offset, bytes.length);
    }

    public int encodeLength(int len) {
        if (len < 0x80) {
            copy((byte) len);
            return 1;
        }
        int n = 0;
        while (len != 0) {
            copy((byte) len);
            len >>>= 8;
            n++;
        }
        copy((byte) (0x80 | n));
        return n + 1;
    }

    public int encodeTag(Asn1Tag tag) {
        return encodeTag(tag.mClass, tag.mForm, tag.mIDCode);
    }

    private int encodeTag(short tagClass, short form, int id) {
        int first = (tagClass & 0xC0) | (form & 0x20);
        if (id < 0x1F) {
            copy((byte) (first | id));
            return 1;
        }
        int n = 0;
        int more = 0;
        do {
            copy((byte) ((id & 0x7F) | more));
            id >>>= 7;
            more = 0x80;
            n++;
        } while (id != 0);
        copy((byte) (first | 0x1F));
        return n + 1;
    }

    public int encodeTagAndLength(Asn1Tag tag, int len) {
        int n = encodeLength(len);
        return n + encodeTag(tag);
    }

    public int encodeTagAndLength(short tagClass, short form, int id, int len) {
        int n = encodeLength(len);
        return n + encodeTag(tagClass, form, id);
    }

    public byte[] getMsgCopy() {
        byte[] out = new byte[data.length - offset];
        System.arraycopy(data, offset, out, 0, out.length);
        return out;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(getMsgCopy());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : getMsgCopy()) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
