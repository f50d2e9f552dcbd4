/*
 * Models an ASN.1 CHOICE for a postal code held as either a NumericString or a PrintableString,
 * each limited to between 1 and 32768 characters inclusive. The decoder chooses the alternative
 * from the universal tag it peeks at, and the encoder chooses it from choiceID. Both sides apply
 * the same size range and throw Asn1ConsVioException outside it.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1NumericString;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

public class PostalCode extends Asn1Choice {
	public static final byte _NUMERIC_CODE = 1;
	public static final byte _PRINTABLE_CODE = 2;

	public PostalCode() {
	}

	public PostalCode(byte type, Asn1Type value) {
		setElement(type, value);
	}

	public String getElemName() {
		switch (choiceID) {
		case _NUMERIC_CODE:
			return "numeric_code";
		case _PRINTABLE_CODE:
			return "printable_code";
		default:
			return "UNDEFINED";
		}
	}

	public void set_numeric_code(Asn1NumericString val) {
		setElement(_NUMERIC_CODE, val);
	}

	public void set_printable_code(Asn1PrintableString val) {
		setElement(_PRINTABLE_CODE, val);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len) throws com.objsys.asn1j.runtime.Asn1Exception, java.io.IOException {
		Asn1Tag _ftag;

		int stagLen;

		_ftag = new Asn1Tag();

		// Peeks at the tag, then rewinds so the chosen string type reads the complete element
		// itself, tag included.
		buf.mark(8);
		stagLen = buf.decodeTagAndLength(_ftag);
		// universal primitive NumericString
		if (_ftag.equals((short) 0, (short) 0, 18)) {
			buf.reset();
			Asn1Type myChoice = new Asn1NumericString();
			setElement(_NUMERIC_CODE, myChoice);
			element.decode(buf, true, stagLen);
			// The range check runs after decoding, so an empty NumericString (length 0) or one of
			// 32769 digits is fully read and stored before the exception; lengths 1 and 32768 both
			// pass.
			if (((Asn1NumericString) myChoice).getLength() < 1
					|| ((Asn1NumericString) myChoice).getLength() > 32768)
				throw new Asn1ConsVioException("numeric_code.getLength()", ((Asn1NumericString) myChoice).getLength());

		// universal primitive PrintableString
		} else if (_ftag.equals((short) 0, (short) 0, 19)) {
			buf.reset();
			Asn1Type myChoice = new Asn1PrintableString();
			setElement(_PRINTABLE_CODE, myChoice);
			element.decode(buf, true, stagLen);
			// Same bounds as the numeric branch. A tag that is neither NumericString nor
			// PrintableString falls through to Asn1InvalidChoiceOptionException instead.
			if (((Asn1PrintableString) myChoice).getLength() < 1
					|| ((Asn1PrintableString) myChoice).getLength() > 32768)
				throw new Asn1ConsVioException("printable_code.getLength()",
						((Asn1PrintableString) myChoice).getLength());

		} else {
			throw new Asn1InvalidChoiceOptionException(buf, _ftag);
		}
	}

	public int encode(Asn1BerEncodeBuffer b, boolean explicit) throws com.objsys.asn1j.runtime.Asn1Exception {
		int totalLen = 0;

		switch (choiceID) {
		case _NUMERIC_CODE:
			Asn1NumericString numeric_code;
			numeric_code = (Asn1NumericString) this.getElement();
			// Bounds are checked before encoding, so an out-of-range value writes nothing to the
			// buffer. The length returned is whatever the string's own encode reports, tag and
			// length octets included.
			if (numeric_code.getLength() < 1 || numeric_code.getLength() > 32768)
				throw new Asn1ConsVioException("numeric_code.getLength()", numeric_code.getLength());
			totalLen += numeric_code.encode(b, true);
			break;
		case _PRINTABLE_CODE:
			Asn1PrintableString printable_code;
			printable_code = (Asn1PrintableString) this.getElement();
			if (printable_code.getLength() < 1 || printable_code.getLength() > 32768)
				throw new Asn1ConsVioException("printable_code.getLength()", printable_code.getLength());
			totalLen += printable_code.encode(b, true);
			break;
		default:
			throw new Asn1InvalidChoiceOptionException();
		}
		return totalLen;
	}
}
