/*
 * Models a two-way ASN.1 CHOICE between a bare hash value (OtherHashValue) and an
 * algorithm-plus-value structure (OtherHashAlgAndValue). Decoding peeks at the first tag to pick
 * the alternative and then lets that alternative read the whole element. Encoding dispatches on
 * choiceID, which setElement or a setter must have set beforehand.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

public class OtherHash extends Asn1Choice {

    public static final byte _SHA1HASH = 1;
    public static final byte _OTHERHASH = 2;

    /**
     * Leaves no alternative selected, so encode throws until one is set.
     */
    public OtherHash() {
    }

    public OtherHash(byte type, Asn1Type value) {
        setElement(type, value);
    }

    public String getElemName() {
        switch (choiceID) {
            case _SHA1HASH:
                return "sha1Hash";
            case _OTHERHASH:
                return "otherHash";
            default:
                return "UNDEFINED";
        }
    }

    public void set_sha1Hash(OtherHashValue val) {
        setElement(_SHA1HASH, val);
    }

    public void set_otherHash(OtherHashAlgAndValue val) {
        setElement(_OTHERHASH, val);
    }

    public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
            throws com.objsys.asn1j.runtime.Asn1Exception,
            java.io.IOException {
        Asn1Tag _ftag;

        int stagLen;

        _ftag = new Asn1Tag();

        // Marks the position so reset can rewind after peeking. The tag is read only to choose the
        // alternative; the chosen element then decodes from the same start with explicit set,
        // reading its own tag and length again.
        buf.mark(8);
        stagLen = buf.decodeTagAndLength(_ftag);
        // universal primitive OCTET STRING
        if (_ftag.equals((short) 0, (short) 0, 4)) {
            buf.reset();
            Asn1Type myChoice = new OtherHashValue();
            setElement(_SHA1HASH, myChoice);
            element.decode(buf, true, stagLen);
        // universal constructed SEQUENCE
        } else if (_ftag.equals((short) 0, (short) 32, 16)) {
            buf.reset();
            Asn1Type myChoice = new OtherHashAlgAndValue();
            setElement(_OTHERHASH, myChoice);
            element.decode(buf, true, stagLen);
        } else {
            throw new Asn1InvalidChoiceOptionException(buf, _ftag);
        }
    }

    /**
     * The explicit flag is not used because an untagged CHOICE adds no tag of its own. Each
     * alternative writes its own tag, and the returned count is the number of bytes that
     * alternative wrote.
     */
    public int encode(Asn1BerEncodeBuffer b, boolean explicit)
            throws com.objsys.asn1j.runtime.Asn1Exception {
        int totalLen = 0;

        switch (choiceID) {
            case _SHA1HASH:
                OtherHashValue sha1Hash;
                sha1Hash = (OtherHashValue) this.getElement();
                totalLen += sha1Hash.encode(b, true);
                break;
            case _OTHERHASH:
                OtherHashAlgAndValue otherHash;
                otherHash = (OtherHashAlgAndValue) this.getElement();
                totalLen += otherHash.encode(b, true);
                break;
            default:
                throw new Asn1InvalidChoiceOptionException();
        }
        return totalLen;
    }
}
