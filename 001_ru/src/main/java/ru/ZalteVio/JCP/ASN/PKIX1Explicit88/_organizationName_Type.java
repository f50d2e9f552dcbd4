/*
 * Holds a value that can be any one of five ASN.1 character-string types, and converts it to and
 * from BER. A setter or the two-argument constructor stores a choice number and the string object
 * in the state inherited from Asn1Choice. encode reads that pair back, checks the length and
 * writes the string with its own tag. decode peeks at the next tag, builds the string class that
 * tag selects, records it as the current choice, lets it read the bytes, then applies the same
 * length limit.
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

public class _organizationName_Type extends Asn1Choice {

	/**
	 * Choice numbers kept in choiceID. encode casts the element by this number, so each one must
	 * stay paired with the string class its setter takes.
	 */
	public static final byte _UTF8STRING = 1;
	public static final byte _PRINTABLESTRING = 2;
	public static final byte _TELETEXSTRING = 3;
	public static final byte _UNIVERSALSTRING = 4;
	public static final byte _BMPSTRING = 5;

	public _organizationName_Type() {
	}

	/**
	 * byValue must be one of the constants above and element an instance of the matching class, or
	 * encode fails with a ClassCastException.
	 */
	public _organizationName_Type(byte byValue, Asn1Type element) {
		super.setElement(byValue, element);
	}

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

		// Marks the position so the tag and length are read only to pick a branch and are then
		// rewound for the chosen string to read itself.
		bb.mark(8);

		dl0 = bb.decodeTagAndLength(t);

		// Universal class, primitive form, tag number 12. The later branches test 19, 20, 28 and
		// 30 the same way.
		if (t.equals((short) 0, (short) 0, 12)) {
			bb.reset();
			Asn1UTF8String if0 = new Asn1UTF8String();
			// The choice is set before decoding, so element and if0 are one object. If decode
			// throws, this option stays selected with a partly filled value.
			setElement(_UTF8STRING, if0);
                        element.decode(bb, true, dl0);
			// Checked after the bytes are consumed. For example, a 40-character string passes and
			// leaves choiceID at 1, while one of 40000 throws.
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
	 * Returns the bytes written. The string is encoded explicitly, so its own tag and length are
	 * counted and the choice adds no wrapper of its own.
	 */
	public int encode(Asn1BerEncodeBuffer bb, boolean explicit)
			throws Asn1Exception {

		int enclen = 0;

		switch (choiceID) {
		case _UTF8STRING:
			Asn1UTF8String if0 = (Asn1UTF8String) getElement();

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
			// Any choiceID outside 1 to 5 ends here and nothing is written.
			throw new Asn1InvalidChoiceOptionException();
		}

		return enclen;
	}
}
