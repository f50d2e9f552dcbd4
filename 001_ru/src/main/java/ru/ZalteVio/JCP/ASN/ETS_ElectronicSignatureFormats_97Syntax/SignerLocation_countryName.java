/*
 * Holds the country part of a signer location as an ASN.1 CHOICE among five character string
 * types, each limited to 1 to 32768 characters and carried under the context tag [0]. A value is
 * chosen through the two-argument constructor or one of the typed setters, which all store the
 * alternative number and element in the inherited choice state. decode reads the universal tag of
 * the incoming string to pick the alternative, then lets that string type decode itself. encode
 * writes the chosen string and can wrap it in the [0] tag, and both paths check the same size
 * rule.
 */
package ru.ZalteVio.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax;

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

public class SignerLocation_countryName extends Asn1Choice {
    /**
     * Class 0x80 (context-specific) with the 0x20 constructed bit and number 0 gives the single
     * identifier byte 0xA0, the wrapper used when encode or decode is called with explicit set.
     */
    public final static Asn1Tag TAG = new Asn1Tag((short)0x80, (short)0x20, 0);
    /**
     * These alternative numbers are stored as choiceID and match the numbers the setters pass to
     * setElement, the cases in getElemName and encode, and the branches in decode.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _PRINTABLESTRING = 2;
    public static final byte _TELETEXSTRING = 3;
    public static final byte _UNIVERSALSTRING = 4;
    public static final byte _BMPSTRING = 5;

    public SignerLocation_countryName() {
    }

    /**
     * The id must agree with the element's class, because encode casts getElement() to the type
     * implied by choiceID; id 2 paired with a UTF8 string fails with a ClassCastException on
     * encode.
     */
    public SignerLocation_countryName(byte id, Asn1Type element) {
        setElement(id, element);
    }

    /**
     * Maps the current choiceID to the alternative's name; before any element is set, or for an id
     * outside 1 to 5, the result is "UNDEFINED".
     */
    public String getElemName() {
        switch (choiceID) {
            case 1: return "utf8String";
            case 2: return "printableString";
            case 3: return "teletexString";
            case 4: return "universalString";
            case 5: return "bmpString";
            default: return "UNDEFINED";
        }
    }

    /**
     * Each setter replaces whatever alternative was held before, so only the last call counts.
     */
    public void set_utf8String(Asn1UTF8String value) {
        setElement(1, value);
    }

    public void set_printableString(Asn1PrintableString value) {
        setElement(2, value);
    }

    public void set_teletexString(Asn1T61String value) {
        setElement(3, value);
    }

    public void set_universalString(Asn1UniversalString value) {
        setElement(4, value);
    }

    public void set_bmpString(Asn1BMPString value) {
        setElement(5, value);
    }

    public void decode(Asn1BerDecodeBuffer decodeBuffer, boolean explicit, int explicitLen) throws Asn1Exception, IOException {
        // With explicit set, the outer [0] tag and its length are consumed here; otherwise the
        // caller has already read them.
        int content = explicit ? this.matchTag(decodeBuffer, TAG) : explicitLen;
        Asn1Tag tag = new Asn1Tag();
        // The mark lets the buffer rewind after peeking at the inner tag, since each string type's
        // own decode expects to read that tag again.
        decodeBuffer.mark(8);
        int len = decodeBuffer.decodeTagAndLength(tag);
        // Universal tag 12 is UTF8String; the later branches test 19 PrintableString, 20
        // TeletexString, 28 UniversalString and 30 BMPString.
        if (tag.equals((short)0, (short)0, 12)) {
            decodeBuffer.reset();
            Asn1UTF8String element = new Asn1UTF8String();
            this.setElement(1, element);
            this.element.decode(decodeBuffer, true, len);
            // The size rule is checked only after the content is decoded, so an empty string
            // (length 0) or one over 32768 still ends in an exception, with the rejected element
            // already stored as the current choice.
            if (element.getLength() < 1 || element.getLength() > 32768) {
                throw new Asn1ConsVioException("utf8String.getLength()", (long)element.getLength());
            }
        } else if (tag.equals((short)0, (short)0, 19)) {
            decodeBuffer.reset();
            Asn1PrintableString element = new Asn1PrintableString();
            this.setElement(2, element);
            this.element.decode(decodeBuffer, true, len);
            if (element.getLength() < 1 || element.getLength() > 32768) {
                throw new Asn1ConsVioException("printableString.getLength()", (long)element.getLength());
            }
        } else if (tag.equals((short)0, (short)0, 20)) {
            decodeBuffer.reset();
            Asn1T61String element = new Asn1T61String();
            this.setElement(3, element);
            this.element.decode(decodeBuffer, true, len);
            if (element.getLength() < 1 || element.getLength() > 32768) {
                throw new Asn1ConsVioException("teletexString.getLength()", (long)element.getLength());
            }
        } else if (tag.equals((short)0, (short)0, 28)) {
            decodeBuffer.reset();
            Asn1UniversalString element = new Asn1UniversalString();
            this.setElement(4, element);
            this.element.decode(decodeBuffer, true, len);
            if (element.getLength() < 1 || element.getLength() > 32768) {
                throw new Asn1ConsVioException("universalString.getLength()", (long)element.getLength());
            }
        } else {
            // Any tag other than the five accepted ones, including a context-specific or
            // constructed tag, is rejected here together with the offending tag.
            if (!tag.equals((short)0, (short)0, 30)) {
                throw new Asn1InvalidChoiceOptionException(decodeBuffer, tag);
            }

            decodeBuffer.reset();
            Asn1BMPString element = new Asn1BMPString();
            this.setElement(5, element);
            this.element.decode(decodeBuffer, true, len);
            if (element.getLength() < 1 || element.getLength() > 32768) {
                throw new Asn1ConsVioException("bmpString.getLength()", (long)element.getLength());
            }
        }

    }

    /**
     * Returns the total number of bytes written. Example: printableString "RU" encodes as 13 02 52
     * 55, which is 4 bytes; with explicit set the A0 04 wrapper adds 2, so 6 is returned.
     */
    public int encode(Asn1BerEncodeBuffer encodeBuffer, boolean explicit) throws Asn1Exception {
        int valueLen = 0;
        switch (choiceID) {
            case 1:
                Asn1UTF8String utf8String = (Asn1UTF8String)this.getElement();
                // The same 1 to 32768 length bounds as decode are enforced before writing, so an
                // out-of-range value never reaches the buffer.
                if (utf8String.getLength() < 1 || utf8String.getLength() > 32768) {
                    throw new Asn1ConsVioException("utf8String.getLength()", (long)utf8String.getLength());
                }

                valueLen += utf8String.encode(encodeBuffer, true);
                break;
            case 2:
                Asn1PrintableString printableString = (Asn1PrintableString)this.getElement();
                if (printableString.getLength() < 1 || printableString.getLength() > 32768) {
                    throw new Asn1ConsVioException("printableString.getLength()", (long)printableString.getLength());
                }

                valueLen += printableString.encode(encodeBuffer, true);
                break;
            case 3:
                Asn1T61String teletexString = (Asn1T61String)this.getElement();
                if (teletexString.getLength() < 1 || teletexString.getLength() > 32768) {
                    throw new Asn1ConsVioException("teletexString.getLength()", (long)teletexString.getLength());
                }

                valueLen += teletexString.encode(encodeBuffer, true);
                break;
            case 4:
                Asn1UniversalString universalString = (Asn1UniversalString)this.getElement();
                if (universalString.getLength() < 1 || universalString.getLength() > 32768) {
                    throw new Asn1ConsVioException("universalString.getLength()", (long)universalString.getLength());
                }

                valueLen += universalString.encode(encodeBuffer, true);
                break;
            case 5:
                Asn1BMPString bmpString = (Asn1BMPString)this.getElement();
                if (bmpString.getLength() < 1 || bmpString.getLength() > 32768) {
                    throw new Asn1ConsVioException("bmpString.getLength()", (long)bmpString.getLength());
                }

                valueLen += bmpString.encode(encodeBuffer, true);
                break;
            default:
                // choiceID 0 means no alternative has been set, so there is nothing to encode.
                throw new Asn1InvalidChoiceOptionException();
        }

        // The wrapper is written after the element because its length field needs valueLen, the
        // size of the already encoded alternative.
        if (explicit) {
            valueLen += encodeBuffer.encodeTagAndLength(TAG, valueLen);
        }

        return valueLen;
    }
}
