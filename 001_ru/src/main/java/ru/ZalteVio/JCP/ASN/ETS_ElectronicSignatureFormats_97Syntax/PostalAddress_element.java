/*
 * Holds a postal address value as an ASN.1 CHOICE among five character-string types, and
 * BER-decodes or BER-encodes whichever alternative is held. The chosen alternative lives in the
 * inherited choiceID and element. The constructor, the set_ methods or decode set them. Decode
 * reads the outer tag to pick the alternative, then rewinds so the string type reads its own tag.
 * Encode writes the held string into a reverse buffer, and both directions enforce a length of 1
 * to 32768.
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

public class PostalAddress_element extends Asn1Choice {
	/* Constants for element identifiers */
	public static final byte _UTF8STRING			= 1;
	public static final byte _PRINTABLESTRING		= 2;
	public static final byte _TELETEXSTRING			= 3;
	public static final byte _UNIVERSALSTRING		= 4;
	public static final byte _BMPSTRING				= 5;

	/**
	 * Null Constructor
	 */
	public PostalAddress_element() {}


	/**
	 * Constructs from the given initial element
	 * 
	 * @param id The identifier of the element to set.
	 * @param value The value to initialize to element 
     */
	public PostalAddress_element(byte id, Asn1Type value) {
		// Nothing ties id to the value's type here; encode later casts getElement() to the type
		// for choiceID, so a mismatched pair fails there with a ClassCastException.
		setElement(id, value);
	}


	/**
	 * Returns the name of the current element
	 * 
	 * @return The current element name or "UNDEFINED".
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

	public void decode(Asn1BerDecodeBuffer reverseDecBuf, boolean explicitTag, int implicitLen)
			throws Asn1Exception, IOException {
		Asn1Tag lastDecTag = new Asn1Tag();
		int lastDecLen;

		// Marks up to 8 bytes so the tag and length just read can be undone; each branch calls
		// reset() because the element decodes with explicitTag true and must read the tag itself.
		reverseDecBuf.mark(8);
		lastDecLen = reverseDecBuf.decodeTagAndLength(lastDecTag);
		// Universal class, primitive, tag 12 is UTF8String; the later branches test 19
		// PrintableString, 20 TeletexString, 28 UniversalString and 30 BMPString.
		if (lastDecTag.equals((short) 0, (short) 0, 12)) {
			reverseDecBuf.reset();
			Asn1UTF8String element = new Asn1UTF8String();
			// The element is stored before it is decoded, so if decoding or the length check
			// throws, the choice already holds this alternative.
			setElement(_UTF8STRING, element);
			element.decode(reverseDecBuf, true, lastDecLen);
			// The size constraint is checked after decoding: a length of 0 or of 32769 raises
			// Asn1ConsVioException carrying that length.
			if (element.getLength() < 1 || element.getLength() > 32768) {
				throw new Asn1ConsVioException("utf8String.getLength()", element.getLength());
			}
		}
		else if (lastDecTag.equals((short) 0, (short) 0, 19)) {
			reverseDecBuf.reset();
			Asn1PrintableString element = new Asn1PrintableString();
			setElement(_PRINTABLESTRING, element);
			element.decode(reverseDecBuf, true, lastDecLen);
			if (element.getLength() < 1 || element.getLength() > 32768) {
				throw new Asn1ConsVioException("printableString.getLength()", element.getLength());
			}
		}
		else if (lastDecTag.equals((short) 0, (short) 0, 20)) {
			reverseDecBuf.reset();
			Asn1T61String element = new Asn1T61String();
			setElement(_TELETEXSTRING, element);
			element.decode(reverseDecBuf, true, lastDecLen);
			if (element.getLength() < 1 || element.getLength() > 32768) {
				throw new Asn1ConsVioException("teletexString.getLength()", element.getLength());
			}
		}
		else if (lastDecTag.equals((short) 0, (short) 0, 28)) {
			reverseDecBuf.reset();
			Asn1UniversalString element = new Asn1UniversalString();
			setElement(_UNIVERSALSTRING, element);
			element.decode(reverseDecBuf, true, lastDecLen);
			if (element.getLength() < 1 || element.getLength() > 32768) {
				throw new Asn1ConsVioException("universalString.getLength()", element.getLength());
			}
		}
		else if (lastDecTag.equals((short) 0, (short) 0, 30)) {
			reverseDecBuf.reset();
			Asn1BMPString element = new Asn1BMPString();
			setElement(_BMPSTRING, element);
			element.decode(reverseDecBuf, true, lastDecLen);
			if (element.getLength() < 1 || element.getLength() > 32768) {
				throw new Asn1ConsVioException("bmpString.getLength()", element.getLength());
			}
		}
		else {
			// Any other tag, including a context-specific or constructed one, is rejected, and the
			// buffer and tag are passed to the exception.
			throw new Asn1InvalidChoiceOptionException(reverseDecBuf, lastDecTag);
		}
	}


	/**
	 *	BER encodes PostalAddress_element
	 *
	 * @param reverseEncBuf Encode buffer to hold result
	 * @param explicitTag Defined for Asn1Type interface (n/a)
	 * @return The number of bytes encoded
	 */
	public int encode(Asn1BerEncodeBuffer reverseEncBuf, boolean explicitTag) throws Asn1Exception {
		int lastEncLen = 0;

		// Cases 1 to 5 match the _UTF8STRING to _BMPSTRING constants; an unset or unknown choiceID
		// falls to default.
		switch (choiceID) {
		case 1:
			Asn1UTF8String element1 = (Asn1UTF8String) getElement();
			// The same 1 to 32768 bound as in decode is checked before this string is encoded, so
			// a string that is too long or empty is never written.
			if (element1.getLength() < 1 || element1.getLength() > 32768) {
				throw new Asn1ConsVioException("utf8String.getLength()", element1.getLength());
			}
			// With explicitTag true the string writes its own universal tag and length, so no
			// outer tag is added here; the returned count covers tag, length and content.
			lastEncLen = lastEncLen + element1.encode(reverseEncBuf, true);
			break;
		case 2:
			Asn1PrintableString element2 = (Asn1PrintableString) getElement();
			if (element2.getLength() < 1 || element2.getLength() > 32768) {
				throw new Asn1ConsVioException("printableString.getLength()", element2.getLength());
			}
			lastEncLen = lastEncLen + element2.encode(reverseEncBuf, true);
			break;
		case 3:
			Asn1T61String element3 = (Asn1T61String) getElement();
			if (element3.getLength() < 1 || element3.getLength() > 32768) {
				throw new Asn1ConsVioException("teletexString.getLength()", element3.getLength());
			}
			lastEncLen = lastEncLen + element3.encode(reverseEncBuf, true);
			break;
		case 4:
			Asn1UniversalString element4 = (Asn1UniversalString) getElement();
			if (element4.getLength() < 1 || element4.getLength() > 32768) {
				throw new Asn1ConsVioException("universalString.getLength()", element4.getLength());
			}
			lastEncLen = lastEncLen + element4.encode(reverseEncBuf, true);
			break;
		case 5:
			Asn1BMPString element5 = (Asn1BMPString) getElement();
			if (element5.getLength() < 1 || element5.getLength() > 32768) {
				throw new Asn1ConsVioException("bmpString.getLength()", element5.getLength());
			}
			lastEncLen = lastEncLen + element5.encode(reverseEncBuf, true);
			break;
		default:
			throw new Asn1InvalidChoiceOptionException();
		}
		// Only one case adds to lastEncLen, which starts at 0, so the result is the byte count of
		// the single encoded alternative.
		return lastEncLen;
	}
}
