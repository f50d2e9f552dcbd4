/*
 * BER codec for the GeneralName CHOICE. choiceID is always the context tag number plus one, so
 * decode maps a tag [n] to alternative n + 1 and encode writes tag choiceID - 1. decode picks the
 * element type from the peeked tag. Open-type and directoryName alternatives read their own tags,
 * while the rest read the implicit context tag here and decode only the content. encode encodes
 * the element first and then adds the tag and length for the measured content length.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1IA5String;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Name;

/**
 * GeneralName ::= CHOICE { otherName [0], rfc822Name [1] IA5String, dNSName [2] IA5String,
 * x400Address [3], directoryName [4] Name, ediPartyName [5], uniformResourceIdentifier [6]
 * IA5String, iPAddress [7] OCTET STRING, registeredID [8] OBJECT IDENTIFIER } (RFC 5280, implicit
 * tags; directoryName is explicit since Name is a CHOICE). otherName, x400Address and
 * ediPartyName are kept as their whole encoding (tag included).
 */
public class GeneralName extends Asn1Choice {

	public static final byte _OTHERNAME = 1;
	public static final byte _RFC822NAME = 2;
	public static final byte _DNSNAME = 3;
	public static final byte _X400ADDRESS = 4;
	public static final byte _DIRECTORYNAME = 5;
	public static final byte _EDIPARTYNAME = 6;
	public static final byte _UNIFORMRESOURCEIDENTIFIER = 7;
	public static final byte _IPADDRESS = 8;
	public static final byte _REGISTEREDID = 9;

	/**
	 * Indexed by choiceID - 1.
	 */
	private static final String[] NAMES = {"otherName", "rfc822Name", "dNSName", "x400Address",
		"directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID"};

	public GeneralName() {
	}

	public GeneralName(byte choiceID, Asn1Type element) {
		setElement(choiceID, element);
	}

	public String getElemName() {
		// Ids outside 1..9 return "UNDEFINED" rather than indexing past the array.
		return choiceID >= _OTHERNAME && choiceID <= _REGISTEREDID ? NAMES[choiceID - 1] : "UNDEFINED";
	}

	public void set_rfc822Name(Asn1IA5String value) {
		setElement(_RFC822NAME, value);
	}

	public void set_dNSName(Asn1IA5String value) {
		setElement(_DNSNAME, value);
	}

	public void set_directoryName(Name value) {
		setElement(_DIRECTORYNAME, value);
	}

	public void set_uniformResourceIdentifier(Asn1IA5String value) {
		setElement(_UNIFORMRESOURCEIDENTIFIER, value);
	}

	public void set_iPAddress(Asn1OctetString value) {
		setElement(_IPADDRESS, value);
	}

	public void set_registeredID(Asn1ObjectIdentifier value) {
		setElement(_REGISTEREDID, value);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		Asn1Tag tag = buf.peekTag();
		// Only context-specific tags [0] to [8] are valid alternatives; a universal tag or a
		// higher number is rejected.
		if (tag.mClass != Asn1Tag.CTXT || tag.mIDCode < 0 || tag.mIDCode > 8)
			throw new Asn1InvalidChoiceOptionException(buf, tag);
		// For example, tag [2] gives id 3, which is _DNSNAME.
		byte id = (byte) (tag.mIDCode + 1);
		switch (id) {
		case _OTHERNAME:
		case _X400ADDRESS:
		case _EDIPARTYNAME:
			// The open type takes the whole TLV, context tag included, so re-encoding writes it
			// back unchanged.
			setElement(id, new Asn1OpenType());
			element.decode(buf, true, 0);
			return;
		case _DIRECTORYNAME:
			// [4] EXPLICIT: the context tag is read here, Name reads its own tag
			buf.decodeTagAndLength(new Asn1Tag());
			setElement(id, new Name());
			element.decode(buf, true, 0);
			return;
		case _IPADDRESS:
			setElement(id, new Asn1OctetString());
			break;
		case _REGISTEREDID:
			setElement(id, new Asn1ObjectIdentifier());
			break;
		default:
			// Left for rfc822Name, dNSName and uniformResourceIdentifier, which are all IA5String.
			setElement(id, new Asn1IA5String());
		}
		// IMPLICIT: the context tag stands for the element's own tag
		int len = buf.decodeTagAndLength(new Asn1Tag());
		// The element decodes only its content of len bytes, because the context tag replaced its
		// own.
		element.decode(buf, false, len);
	}

	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len;
		switch (choiceID) {
		case _OTHERNAME:
		case _X400ADDRESS:
		case _EDIPARTYNAME:
			return element.encode(buf, true);
		case _DIRECTORYNAME:
			len = element.encode(buf, true);
			// Class 128 is context-specific and 32 marks the constructed form, giving explicit tag
			// [4] around the complete Name encoding.
			return len + buf.encodeTagAndLength((short) 128, (short) 32, 4, len);
		case _RFC822NAME:
		case _DNSNAME:
		case _UNIFORMRESOURCEIDENTIFIER:
		case _IPADDRESS:
		case _REGISTEREDID:
			len = element.encode(buf, false);
			// Primitive context tag choiceID - 1 replaces the element's own tag; e.g. _IPADDRESS
			// (8) is written as [7]. The explicit argument is not used, because the choice has no
			// tag of its own.
			return len + buf.encodeTagAndLength((short) 128, (short) 0, choiceID - 1, len);
		default:
			// Raised when no valid alternative is set.
			throw new Asn1InvalidChoiceOptionException();
		}
	}
}
