/*
 * Models an ASN.1 CHOICE for a country name given either as a NumericString of exactly three
 * characters or as a PrintableString of exactly two. Decoding selects the alternative from the
 * universal tag of the incoming element, and encoding selects it from choiceID. Both enforce the
 * fixed length and throw Asn1ConsVioException on any other size.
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

public class PhysicalDeliveryCountryName extends Asn1Choice {
	public static final byte _X121_DCC_CODE = 1;
	public static final byte _ISO_3166_ALPHA2_CODE = 2;

	public PhysicalDeliveryCountryName() {
	}

	public PhysicalDeliveryCountryName(byte type, Asn1Type value) {
		setElement(type, value);
	}

	public String getElemName() {
		switch (choiceID) {
		case _X121_DCC_CODE:
			return "x121_dcc_code";
		case _ISO_3166_ALPHA2_CODE:
			return "iso_3166_alpha2_code";
		default:
			return "UNDEFINED";
		}
	}

	public void set_x121_dcc_code(Asn1NumericString val) {
		setElement(_X121_DCC_CODE, val);
	}

	public void set_iso_3166_alpha2_code(Asn1PrintableString val) {
		setElement(_ISO_3166_ALPHA2_CODE, val);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len) throws com.objsys.asn1j.runtime.Asn1Exception, java.io.IOException {
		Asn1Tag _ftag;

		int stagLen;

		_ftag = new Asn1Tag();

		// Rewinds after peeking so the selected string type decodes its own tag and length from
		// the element's start.
		buf.mark(8);
		stagLen = buf.decodeTagAndLength(_ftag);
		// universal primitive NumericString
		if (_ftag.equals((short) 0, (short) 0, 18)) {
			buf.reset();
			Asn1Type myChoice = new Asn1NumericString();
			setElement(_X121_DCC_CODE, myChoice);
			element.decode(buf, true, stagLen);
			// Checked only after the string is decoded, so the element's bytes are already
			// consumed and the choice is already set when a wrong length throws; for example, a
			// four-digit NumericString fails here with length 4.
			if (((Asn1NumericString) myChoice).getLength() != 3)
				throw new Asn1ConsVioException("x121_dcc_code.getLength()", ((Asn1NumericString) myChoice).getLength());

		// universal primitive PrintableString
		} else if (_ftag.equals((short) 0, (short) 0, 19)) {
			buf.reset();
			Asn1Type myChoice = new Asn1PrintableString();
			setElement(_ISO_3166_ALPHA2_CODE, myChoice);
			element.decode(buf, true, stagLen);
			if (((Asn1PrintableString) myChoice).getLength() != 2)
				throw new Asn1ConsVioException("iso_3166_alpha2_code.getLength()",
						((Asn1PrintableString) myChoice).getLength());

		} else {
			throw new Asn1InvalidChoiceOptionException(buf, _ftag);
		}
	}

	/**
	 * Validates before writing anything, so a wrong-length value leaves the buffer untouched. A
	 * value whose class does not match choiceID fails on the cast instead of producing output.
	 */
	public int encode(Asn1BerEncodeBuffer b, boolean explicit) throws com.objsys.asn1j.runtime.Asn1Exception {
		int totalLen = 0;

		switch (choiceID) {
		case _X121_DCC_CODE:
			Asn1NumericString x121_dcc_code;
			x121_dcc_code = (Asn1NumericString) this.getElement();
			if (x121_dcc_code.getLength() != 3)
				throw new Asn1ConsVioException("x121_dcc_code.getLength()", x121_dcc_code.getLength());
			totalLen += x121_dcc_code.encode(b, true);
			break;
		case _ISO_3166_ALPHA2_CODE:
			Asn1PrintableString iso_3166_alpha2_code;
			iso_3166_alpha2_code = (Asn1PrintableString) this.getElement();
			if (iso_3166_alpha2_code.getLength() != 2)
				throw new Asn1ConsVioException("iso_3166_alpha2_code.getLength()",
						iso_3166_alpha2_code.getLength());
			totalLen += iso_3166_alpha2_code.encode(b, true);
			break;
		// Reached when choiceID matches neither alternative, such as when nothing has been set.
		default:
			throw new Asn1InvalidChoiceOptionException();
		}
		return totalLen;
	}
}
