/*
 * Wraps one value drawn from five ASN.1 string types and reads or writes it as BER. The current
 * option lives in the inherited choiceID and element, which the setters, the two-argument
 * constructor and decode all fill as a pair. decode picks the option from the universal tag number
 * it peeks at, while encode picks it from choiceID. Both sides reject a string whose length falls
 * outside 0 to 32768, so a value that decodes here also passes the check on re-encoding.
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

public class _organizationalUnitName_Type extends Asn1Choice {

	public static final byte _UTF8STRING = 1;
	public static final byte _PRINTABLESTRING = 2;
	public static final byte _TELETEXSTRING = 3;
	public static final byte _UNIVERSALSTRING = 4;
	public static final byte _BMPSTRING = 5;

	public _organizationalUnitName_Type() {
	}

	/**
	 * Sets the choice directly. The caller must pass a constant from above together with an
	 * element of the matching string class, since encode casts by that number.
	 */
	public _organizationalUnitName_Type(byte byValue, Asn1Type element) {
		super.setElement(byValue, element);
	}

	/**
	 * Gives the ASN.1 element name of the current option for display, or "UNDEFINED" when choiceID
	 * is not 1 to 5.
	 */
	public String getElemName() {
		switch (choiceID) {
		case _UTF8STRING:
			return "utf8String";
		case _PRINTABLESTRING:
			return "printableString";
		case _TELETEXSTRING:
			return "teletexString";
		case _UNIVERSALSTRING:
			return "universalString";
		case _BMPSTRING:
			return "bmpString";
		default:
			return "UNDEFINED";
		}
	}

	/**
	 * Each setter discards any earlier option and installs the given string under its fixed
	 * number.
	 */
	public void set_utf8String(Asn1UTF8String value) {
		setElement(_UTF8STRING, value);
	}

	public void set_printableString(Asn1PrintableString value) {
		setElement(_PRINTABLESTRING, value);
	}

	public void set_teletexString(Asn1T61String value) {
		setElement(_TELETEXSTRING, value);
	}

	public void set_universalString(Asn1UniversalString value) {
		setElement(_UNIVERSALSTRING, value);
	}

	public void set_bmpString(Asn1BMPString value) {
		setElement(_BMPSTRING, value);
	}

	public void decode(Asn1BerDecodeBuffer bb, boolean explicit, int implLen)
			throws Asn1Exception, java.io.IOException {

		int saveImplLen = implLen;
		Asn1Tag t = new Asn1Tag();
		int dl0;

		// The mark lets the tag and length be read just to choose a branch. reset then rewinds, so
		// the chosen string sees its own header.
		bb.mark(8);

		dl0 = bb.decodeTagAndLength(t);

		// Matches only a primitive universal tag. A constructed encoding of any of these strings
		// falls through to the invalid-option exception.
		if (t.equals((short) 0, (short) 0, 12)) {
                    bb.reset();
                    Asn1UTF8String if0 = new Asn1UTF8String();
                    setElement(_UTF8STRING, if0);
                    // explicit is true because the rewound buffer still begins with the tag, and
                    // dl0 is the content length already decoded.
                    element.decode(bb, true, dl0);
                    if ((if0.getLength() < 0) || (if0.getLength() > 32768))
                        throw new Asn1ConsVioException("utf8String.getLength()",
                                if0.getLength());

		} else if (t.equals((short) 0, (short) 0, 19)) {
                    bb.reset();
                    Asn1PrintableString if0 = new Asn1PrintableString();
                    setElement(_PRINTABLESTRING, if0);
                    element.decode(bb, true, dl0);

                    // Example: a 12-character PrintableString arrives with tag 19, is decoded,
                    // passes 0 to 32768 and leaves choiceID at 2.
                    if ((if0.getLength() < 0) || (if0.getLength() > 32768))
                        throw new Asn1ConsVioException("printableString.getLength()",
                                if0.getLength());

		} else if (t.equals((short) 0, (short) 0, 20)) {
                    bb.reset();
                    Asn1T61String if0 = new Asn1T61String();
                    setElement(_TELETEXSTRING, if0);

                    element.decode(bb, true, dl0);
                    if ((if0.getLength() < 0) || (if0.getLength() > 32768))
                        throw new Asn1ConsVioException("teletexString.getLength()",
                                if0.getLength());

		} else if (t.equals((short) 0, (short) 0, 28)) {
                    bb.reset();
                    Asn1UniversalString if0 = new Asn1UniversalString();
                    setElement(_UNIVERSALSTRING, if0);
                    element.decode(bb, true, dl0);

                    if ((if0.getLength() < 0) || (if0.getLength() > 32768))
                        throw new Asn1ConsVioException("universalString.getLength()",
                                if0.getLength());

		} else if (t.equals((short) 0, (short) 0, 30)) {
                    bb.reset();
                    Asn1BMPString if0 = new Asn1BMPString();
                    setElement(_BMPSTRING, if0);
                    element.decode(bb, true, dl0);

                    if ((if0.getLength() < 0) || (if0.getLength() > 32768))
                        throw new Asn1ConsVioException("bmpString.getLength()",
                                if0.getLength());

                } else
			throw new Asn1InvalidChoiceOptionException(bb, t);
	}

	/**
	 * Encodes whichever option choiceID names and returns its byte count, including the string's
	 * own tag and length.
	 */
	public int encode(Asn1BerEncodeBuffer bb, boolean explicit)
			throws Asn1Exception {

		int enclen = 0;

		switch (choiceID) {
		case _UTF8STRING:
			// The cast succeeds only if element was stored under this same number.
			Asn1UTF8String if0 = (Asn1UTF8String) getElement();

			// The limit is checked before any bytes are written, so an oversized value throws
			// without touching the buffer.
			if ((if0.getLength() < 0) || (if0.getLength() > 32768))
				throw new Asn1ConsVioException("utf8String.getLength()",
						if0.getLength());
			enclen += if0.encode(bb, true);
			break;
		case _PRINTABLESTRING:
			Asn1PrintableString if01 = (Asn1PrintableString) getElement();

			if ((if01.getLength() < 0) || (if01.getLength() > 32768))
				throw new Asn1ConsVioException("printableString.getLength()",
						if01.getLength());
			enclen += if01.encode(bb, true);
			break;
		case _TELETEXSTRING:
			Asn1T61String if02 = (Asn1T61String) getElement();

			if ((if02.getLength() < 0) || (if02.getLength() > 32768))
				throw new Asn1ConsVioException("teletexString.getLength()",
						if02.getLength());
			enclen += if02.encode(bb, true);
			break;
		case _UNIVERSALSTRING:
			Asn1UniversalString if03 = (Asn1UniversalString) getElement();

			if ((if03.getLength() < 0) || (if03.getLength() > 32768))
				throw new Asn1ConsVioException("universalString.getLength()",
						if03.getLength());
			enclen += if03.encode(bb, true);
			break;
		case _BMPSTRING:
			Asn1BMPString if04 = (Asn1BMPString) getElement();

			if ((if04.getLength() < 0) || (if04.getLength() > 32768))
				throw new Asn1ConsVioException("bmpString.getLength()",
						if04.getLength());
			enclen += if04.encode(bb, true);
			break;

		default:
			// Reached when no option from 1 to 5 is held.
			throw new Asn1InvalidChoiceOptionException();
		}

		// Only one case adds to enclen, so this is the size of that single encoded string.
		return enclen;
	}
}
