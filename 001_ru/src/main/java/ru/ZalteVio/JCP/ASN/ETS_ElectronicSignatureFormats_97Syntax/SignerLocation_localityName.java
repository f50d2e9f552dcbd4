/*
 * Holds the locality part of a signer location as an ASN.1 CHOICE of five character string types
 * under the context tag [1], each string bounded to 1 to 32768 characters. Callers pick an
 * alternative with the two-argument constructor or a typed setter, and both record the alternative
 * number and element in the inherited choice state. On input, decode peeks at the universal tag of
 * the string to select the alternative and hands the bytes to that string type. On output, encode
 * writes the chosen string and optionally adds the [1] wrapper, with the size rule applied in both
 * directions.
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

public class SignerLocation_localityName extends Asn1Choice {
    /**
     * Context-specific class 0x80 plus the constructed bit 0x20 and number 1 yields the identifier
     * byte 0xA1 for the explicit wrapper.
     */
    public final static Asn1Tag TAG = new Asn1Tag((short)0x80, (short)0x20, 1);
    /**
     * These numbers are the values of choiceID and must stay in step with the setters,
     * getElemName, the decode branches and the encode cases.
     */
    public static final byte _UTF8STRING = 1;
    public static final byte _PRINTABLESTRING = 2;
    public static final byte _TELETEXSTRING = 3;
    public static final byte _UNIVERSALSTRING = 4;
    public static final byte _BMPSTRING = 5;

    public SignerLocation_localityName() {
    }

    /**
     * encode casts the stored element according to id, so a mismatched pair such as id 5 with a
     * PrintableString throws a ClassCastException when encoded.
     */
    public SignerLocation_localityName(byte id, Asn1Type element) {
        setElement(id, element);
    }

    /**
     * Gives the name of the held alternative, or "UNDEFINED" when choiceID is not one of 1 to 5,
     * as before any setter runs.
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
     * Calling another setter later overwrites this choice; the object holds one alternative at a
     * time.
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
        // When explicit is true the [1] tag and length are read here; otherwise the enclosing
        // decoder has read them already.
        int content = explicit ? this.matchTag(decodeBuffer, TAG) : explicitLen;
        Asn1Tag tag = new Asn1Tag();
        // The buffer is marked before reading the inner tag so reset can return to it, letting the
        // chosen string type read its own tag and length.
        decodeBuffer.mark(8);
        int len = decodeBuffer.decodeTagAndLength(tag);
        // Tag 12 selects UTF8String; 19, 20, 28 and 30 below select PrintableString,
        // TeletexString, UniversalString and BMPString.
        if (tag.equals((short)0, (short)0, 12)) {
            decodeBuffer.reset();
            Asn1UTF8String element = new Asn1UTF8String();
            this.setElement(1, element);
            this.element.decode(decodeBuffer, true, len);
            // The bounds test runs after decoding, so a zero-length or oversized string throws
            // even though it has already been set as the current element.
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
            // Any other tag makes the choice undecodable, and the exception carries the unexpected
            // tag.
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
     * Returns the byte count written. For example, a UTF8 "Moscow" is 0C 06 plus 6 content bytes,
     * 8 in all; the explicit A1 08 header brings the total to 10.
     */
    public int encode(Asn1BerEncodeBuffer encodeBuffer, boolean explicit) throws Asn1Exception {
        int valueLen = 0;
        switch (choiceID) {
            case 1:
                Asn1UTF8String utf8String = (Asn1UTF8String)this.getElement();
                // Length is validated against 1 to 32768 before anything is written, mirroring
                // decode.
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
                // With no alternative set (choiceID 0) there is no element to write.
                throw new Asn1InvalidChoiceOptionException();
        }

        // valueLen must already hold the inner encoding's size, so the [1] tag and length are
        // added only after the element is written.
        if (explicit) {
            valueLen += encodeBuffer.encodeTagAndLength(TAG, valueLen);
        }

        return valueLen;
    }
}
