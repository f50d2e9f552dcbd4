/*
 * Holds one value chosen from five ASN.1 character-string types and converts it to and from BER.
 * decode peeks at the next tag, rewinds, creates the matching string class and lets it read its
 * own tag and content, while encode writes whichever alternative is selected. Both directions
 * reject a value whose getLength() is below 0 or above 32768 with Asn1ConsVioException. The
 * selected alternative and its value sit in the choiceID and element state inherited from
 * Asn1Choice, set by the two-argument constructor, a set_ method or decode.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BMPString;
import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1T61String;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTF8String;
import com.objsys.asn1j.runtime.Asn1UniversalString;

import java.io.IOException;

public class _commonName_Type extends Asn1Choice {

    /**
     * Choice IDs 1 to 5 go into choiceID. getElemName, the set_ methods, decode and encode all
     * repeat these numbers as literals, so a change here must be made there too.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _PRINTABLESTRING = 2;
    public static final byte _TELETEXSTRING = 3;
    public static final byte _UNIVERSALSTRING = 4;
    public static final byte _BMPSTRING = 5;

    public _commonName_Type() { }

    /**
     * Nothing checks that the element's class matches choiceID. A mismatched pair only fails
     * later, when encode casts getElement() to the class its case expects.
     */
    public _commonName_Type(byte choiceID, Asn1Type element) {
        setElement(choiceID, element);
    }

    /**
     * Maps choiceID to the alternative's name. Any value outside 1 to 5 falls through to
     * UNDEFINED.
     */
    public String getElemName() {
    String str;
    switch (choiceID) {
        case 1:
        str = "utf8String";
        return str;

        case 2:
        str = "printableString";
        return str;

        case 3:
        str = "teletexString";
        return str;

        case 4:
        str = "universalString";
        return str;

        case 5:
        str = "bmpString";
        return str;
    }
    str = "UNDEFINED";
    return str;
    }

    public void set_utf8String(Asn1UTF8String value) {
    setElement((byte) 1, value);
    }

    public void set_printableString(Asn1PrintableString value) {
    setElement((byte) 2, value);
    }

    public void set_teletexString(Asn1T61String value) {
    setElement((byte) 3, value);
    }

    public void set_universalString(Asn1UniversalString value) {
    setElement((byte) 4, value);
    }

    public void set_bmpString(Asn1BMPString value) {
    setElement((byte) 5, value);
    }

    public void decode(Asn1BerDecodeBuffer dec, boolean elemIsOpenType, int numBytes)
     throws Asn1Exception, IOException {
    Asn1Tag tag = new Asn1Tag();
    // Marks the buffer so the header read next can be undone. The 8-byte read limit must cover the
    // tag and length bytes.
    dec.mark(8);
    // The content length returned here replaces the caller's numBytes, which is otherwise unused.
    // elemIsOpenType is never read.
    numBytes = dec.decodeTagAndLength(tag);
    // Universal tag 12 is UTF8String. The later branches test 19 PrintableString, 20 TeletexString
    // (T61), 28 UniversalString and 30 BMPString.
    if (tag.equals((short)0, (short)0, 12)) {
        // Rewinds to the tag so the element's decode, called with explicit true, reads the tag and
        // length again itself.
        dec.reset();
        Asn1UTF8String value = new Asn1UTF8String();
        // The element is installed before it is decoded. If decode or the length check throws,
        // this choice still holds the partly read value.
        setElement((byte) 1, value);
        element.decode(dec, true, numBytes);
        // For example, a string whose getLength() is 40000 is read in full and only then rejected
        // here. Both 0 and 32768 pass.
        if (value.getLength() < 0 || value.getLength() > 32768) {
        throw new Asn1ConsVioException("utf8String.getLength()", value.getLength());
        }
    }
    else if (tag.equals((short)0, (short)0, 19)) {
        dec.reset();
        Asn1PrintableString value = new Asn1PrintableString();
        setElement((byte) 2, value);
        element.decode(dec, true, numBytes);
        if (value.getLength() < 0 || value.getLength() > 32768) {
        throw new Asn1ConsVioException("printableString.getLength()", value.getLength());
        }
    }
    else if (tag.equals((short)0, (short)0, 20)) {
        dec.reset();
        Asn1T61String value = new Asn1T61String();
        setElement((byte) 3, value);
        element.decode(dec, true, numBytes);
        if (value.getLength() < 0 || value.getLength() > 32768) {
        throw new Asn1ConsVioException("teletexString.getLength()", value.getLength());
        }
    }
    else if (tag.equals((short)0, (short)0, 28)) {
        dec.reset();
        Asn1UniversalString value = new Asn1UniversalString();
        setElement((byte) 4, value);
        element.decode(dec, true, numBytes);
        if (value.getLength() < 0 || value.getLength() > 32768) {
        throw new Asn1ConsVioException("universalString.getLength()", value.getLength());
        }
    }
    else if (tag.equals((short)0, (short)0, 30)) {
        dec.reset();
        Asn1BMPString value = new Asn1BMPString();
        setElement((byte) 5, value);
        element.decode(dec, true, numBytes);
        if (value.getLength() < 0 || value.getLength() > 32768) {
        throw new Asn1ConsVioException("bmpString.getLength()", value.getLength());
        }
    }
    else {
        throw new Asn1InvalidChoiceOptionException(dec, tag);
    }
    }

    /**
     * Returns the byte count from the selected element's own encode, called with explicit tag
     * true. The length bound is checked before the write, so an oversized value adds nothing to
     * enc.
     */
    public int encode(Asn1BerEncodeBuffer enc, boolean elemIsOpenType)
     throws Asn1Exception {
    int result = 0;
    switch (choiceID) {
        case 1:
        // The cast relies on choiceID and element being set together, as the set_ methods and
        // decode do.
        Asn1UTF8String value = (Asn1UTF8String)getElement();
        if (value.getLength() < 0 || value.getLength() > 32768) {
        throw new Asn1ConsVioException("utf8String.getLength()", value.getLength());
        }
        result += value.encode(enc, true);
        break;

        case 2:
        Asn1PrintableString value2 = (Asn1PrintableString)getElement();
        if (value2.getLength() < 0 || value2.getLength() > 32768) {
        throw new Asn1ConsVioException("printableString.getLength()", value2.getLength());
        }
        result += value2.encode(enc, true);
        break;

        case 3:
        Asn1T61String value3 = (Asn1T61String)getElement();
        if (value3.getLength() < 0 || value3.getLength() > 32768) {
        throw new Asn1ConsVioException("teletexString.getLength()", value3.getLength());
        }
        result += value3.encode(enc, true);
        break;

        case 4:
        Asn1UniversalString value4 = (Asn1UniversalString)getElement();
        if (value4.getLength() < 0 || value4.getLength() > 32768) {
        throw new Asn1ConsVioException("universalString.getLength()", value4.getLength());
        }
        result += value4.encode(enc, true);
        break;

        case 5:
        Asn1BMPString value5 = (Asn1BMPString)getElement();
        if (value5.getLength() < 0 || value5.getLength() > 32768) {
        throw new Asn1ConsVioException("bmpString.getLength()", value5.getLength());
        }
        result += value5.encode(enc, true);
        break;

        // Reached when choiceID is outside 1 to 5, so a choice with no alternative selected cannot
        // be encoded.
        default:
        throw new Asn1InvalidChoiceOptionException();
    }

    return result;
    }
}
