/*
 * Wraps a certificate name as a CHOICE whose only alternative is an RDNSequence. decode looks at
 * the next tag without consuming it, picks the alternative, and lets that alternative read the tag
 * itself. encode forwards to the chosen element and never adds a tag of its own.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Name ::= CHOICE { rdnSequence RDNSequence } (RFC 5280).
 */
public class Name extends Asn1Choice {

	public static final byte _RDNSEQUENCE = 1;

	public Name() {
	}

	public Name(byte choiceID, Asn1Type data) {
		setElement(choiceID, data);
	}

	public String getElemName() {
		switch (choiceID) {
		case _RDNSEQUENCE: return "rdnSequence";
		}
		return "UNDEFINED";
	}

	public void set_rdnSequence(RDNSequence data) {
		setElement(_RDNSEQUENCE, data);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		Asn1Tag tag = new Asn1Tag();
		// mark and reset rewind the buffer to before the tag, so the chosen element's explicit
		// decode reads the same tag and length again. The peeked len is passed on, but RDNSequence
		// does not use it when explicit is true.
		buf.mark(8);
		int len = buf.decodeTagAndLength(tag);
		buf.reset();
		// universal, constructed, SEQUENCE (16)
		if (tag.equals((short) 0, (short) 32, 16)) {
			setElement(_RDNSEQUENCE, new RDNSequence());
		} else {
			throw new Asn1InvalidChoiceOptionException(buf, tag);
		}
		element.decode(buf, true, len);
	}

	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		switch (choiceID) {
		case _RDNSEQUENCE:
			// The explicit argument is ignored, because this CHOICE is identified by its
			// alternative's own universal SEQUENCE tag.
			return element.encode(buf, true);
		default:
			// Reached when no alternative was set, for example on a Name built with the
			// no-argument constructor.
			throw new Asn1InvalidChoiceOptionException();
		}
	}
}
