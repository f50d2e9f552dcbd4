/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.nio.charset.Charset;

/** Base of the character string types: the text and the charset of its contents octets. */
public abstract class Asn1CharString extends Asn1Type {

    public String value;

    private final transient Asn1Tag tag;
    private final transient Charset charset;

    protected Asn1CharString(String value, int tagNumber, Charset charset) {
        this.value = value;
        this.tag = new Asn1Tag(Asn1Tag.UNIV, Asn1Tag.PRIM, tagNumber);
        this.charset = charset;
    }

    @Override
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
        throws Asn1Exception, IOException {
        value = new String(readContents(buffer, explicit, implicitLength, tag), charset);
    }

    @Override
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        return writeContents(buffer, explicit, value.getBytes(charset), tag);
    }

    @Override
    public int getLength() {
        return value.codePointCount(0, value.length());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(((Asn1CharString) o).value, value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
