/*
 * Decodes and encodes a point in time as either a UTCTime or a GeneralizedTime value. The choice
 * has no tag of its own. decode picks the alternative from the universal tag of the next element,
 * and encode forwards to the stored element, so the explicit argument changes neither the input
 * nor the output.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime } (RFC 5280); decode dispatches
 * on the tag and rewinds so the element reads its own tag.
 */
public class Time extends Asn1Choice {

	public static final byte _UTCTIME = 1;
	public static final byte _GENERALTIME = 2;

	public Time() {
	}

	public Time(byte choiceID, Asn1Type data) {
		setElement(choiceID, data);
	}

	public String getElemName() {
		switch (choiceID) {
		case _UTCTIME: return "utcTime";
		case _GENERALTIME: return "generalTime";
		}
		return "UNDEFINED";
	}

	public void set_utcTime(Asn1UTCTime data) {
		setElement(_UTCTIME, data);
	}

	public void set_generalTime(Asn1GeneralizedTime data) {
		setElement(_GENERALTIME, data);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		Asn1Tag tag = new Asn1Tag();
		// mark(8) allows the tag and length to be read again after reset. The len read here is
		// handed on, but the element ignores it because it decodes with explicit=true.
		buf.mark(8);
		int len = buf.decodeTagAndLength(tag);
		buf.reset();
		// Universal primitive 23 is UTCTime and 24 is GeneralizedTime. A constructed encoding of
		// either, with form 32, matches neither and is rejected.
		if (tag.equals((short) 0, (short) 0, 23)) {
			setElement(_UTCTIME, new Asn1UTCTime());
		} else if (tag.equals((short) 0, (short) 0, 24)) {
			setElement(_GENERALTIME, new Asn1GeneralizedTime());
		} else {
			throw new Asn1InvalidChoiceOptionException(buf, tag);
		}
		element.decode(buf, true, len);
	}

	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// Rejects a Time whose choice was never set, such as one made by the no-argument
		// constructor, or one set through the two-argument constructor with any other id.
		if (choiceID != _UTCTIME && choiceID != _GENERALTIME) {
			throw new Asn1InvalidChoiceOptionException();
		}
		// For example, a 13-character UTCTime writes 17 0D followed by the characters and returns
		// 15.
		return element.encode(buf, true);
	}
}
