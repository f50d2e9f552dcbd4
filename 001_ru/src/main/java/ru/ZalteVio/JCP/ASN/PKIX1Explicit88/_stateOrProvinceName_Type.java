/*
 * Stores a single choice among five ASN.1 character-string types and moves it between objects and
 * BER bytes. The inherited choiceID says which string class element holds; setters and the
 * two-argument constructor set both together. Decoding needs a buffer positioned at a tag: it
 * reads the tag and length once to choose a class, rewinds, then has that class decode the whole
 * item. Encoding takes the reverse path, and both directions enforce the same length range of 0 to
 * 32768.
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

public class _stateOrProvinceName_Type extends Asn1Choice {

	public static final byte _UTF8STRING = 1;
	public static final byte _PRINTABLESTRING = 2;
	public static final byte _TELETEXSTRING = 3;
	public static final byte _UNIVERSALSTRING = 4;
	public static final byte _BMPSTRING = 5;

	public _stateOrProvinceName_Type() {
	}

	/**
	 * byValue and element must match one of the constant-to-class pairs, since encode casts
	 * element according to byValue.
	 */
	public _stateOrProvinceName_Type(byte byValue, Asn1Type element) {
		super.setElement(byValue, element);
	}

	/**
	 * Maps choiceID to the element's ASN.1 name and falls back to "UNDEFINED" for any other value.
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

		// Allows the header to be read and rewound. The chosen string is decoded with explicit set
		// to true, so it must read the tag again itself.
		bb.mark(8);

		dl0 = bb.decodeTagAndLength(t);

		// Tag class 0, form 0, number 12. Each later branch differs only in the tag number and the
		// string class it builds.
		if (t.equals((short) 0, (short) 0, 12)) {
			bb.reset();
			Asn1UTF8String if0 = new Asn1UTF8String();
			// Selecting the option before decode makes element refer to if0. A decode failure
			// therefore leaves this option set.
			setElement(_UTF8STRING, if0);
                        element.decode(bb, true, dl0);

                        if ((if0.getLength() < 0) || (if0.getLength() > 32768))
				throw new Asn1ConsVioException("utf8String.getLength()",
						if0.getLength());

		} else if (t.equals((short) 0, (short) 0, 19)) {
			bb.reset();
			Asn1PrintableString if0 = new Asn1PrintableString();
			setElement(_PRINTABLESTRING, if0);
                        element.decode(bb, true, dl0);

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

                    // For example, a UniversalString holding 10 characters passes the range check
                    // and leaves choiceID at 4.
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
	 * Writes the held string explicitly, with its own tag, and returns the bytes written.
	 */
	public int encode(Asn1BerEncodeBuffer bb, boolean explicit)
			throws Asn1Exception {

		int enclen = 0;

		switch (choiceID) {
		case _UTF8STRING:
                    Asn1UTF8String if0 = (Asn1UTF8String) getElement();

                    // Checked before writing, so a length above 32768 throws and adds nothing to
                    // bb.
                    if ((if0.getLength() < 0) || (if0.getLength() > 32768))
                        throw new Asn1ConsVioException("utf8String.getLength()",
                                if0.getLength());
                    enclen += if0.encode(bb, true);
                    break;

                case _PRINTABLESTRING:
			Asn1PrintableString if01 = (Asn1PrintableString) getElement();

			if ((if01.getLength() < 0) || (if01.getLength() > 32768))
				throw new Asn1ConsVioException(
						"printableString.getLength()",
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
			// Any choiceID outside 1 to 5 writes nothing and throws.
			throw new Asn1InvalidChoiceOptionException();
		}

		// enclen starts at 0 and exactly one case adds to it.
		return enclen;
	}
}
