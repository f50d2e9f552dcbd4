/*
 * Stand-in for the ASN.1 BER/DER runtime (com.objsys.asn1j.runtime) that the generated
 * ASN classes of 001_ru call. Written from those callers: only the members they use.
 */
package com.objsys.asn1j.runtime;

/** A BER tag: class (0x00, 0x40, 0x80, 0xC0), form (0x00 primitive, 0x20 constructed) and number. */
public class Asn1Tag {

    public static final short UNIV = 0x00;
    public static final short APPL = 0x40;
    public static final short CTXT = 0x80;
    public static final short PRIV = 0xC0;
    public static final short PRIM = 0x00;
    public static final short CONS = 0x20;

    public static final Asn1Tag SEQUENCE = new Asn1Tag(UNIV, CONS, 16);
    public static final Asn1Tag SET = new Asn1Tag(UNIV, CONS, 17);

    public short mClass;
    public short mForm;
    public int mIDCode;

    public Asn1Tag() {
    }

    public Asn1Tag(short tagClass, short form, int idCode) {
        mClass = tagClass;
        mForm = form;
        mIDCode = idCode;
    }

    public boolean equals(short tagClass, short form, int idCode) {
        return mClass == tagClass && mForm == form && mIDCode == idCode;
    }

    /** Class and number only: BER lets a string type come primitive or constructed. */
    boolean sameKind(Asn1Tag other) {
        return mClass == other.mClass && mIDCode == other.mIDCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Asn1Tag)) {
            return false;
        }
        Asn1Tag t = (Asn1Tag) o;
        return equals(t.mClass, t.mForm, t.mIDCode);
    }

    @Override
    public int hashCode() {
        return (mClass << 24) ^ (mForm << 16) ^ mIDCode;
    }

    @Override
    public String toString() {
        String cls = mClass == UNIV ? "UNIVERSAL " : mClass == APPL ? "APPLICATION " : mClass == CTXT ? "" : "PRIVATE ";
        return "[" + cls + mIDCode + (mForm == CONS ? " cons" : "") + "]";
    }
}
