/*
 * Picks one of a plain certificate and four tagged alternatives by peeking at the next tag before
 * decoding. The choice ID is set together with an empty element of the matching type, and that
 * element then decodes the bytes. encode writes only the chosen element; the explicit flag is
 * ignored because a CHOICE has no tag of its own.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Certificate;

/**
 * CertificateChoices ::= CHOICE { certificate Certificate, extendedCertificate [0] IMPLICIT,
 * v1AttrCert [1] IMPLICIT, v2AttrCert [2] IMPLICIT, other [3] IMPLICIT } (RFC 3852). The tagged
 * alternatives are kept as their whole encoding (tag included) and written back unchanged.
 */
public class CertificateChoices extends Asn1Choice {

	/**
	 * The IDs run from 1 to 5 without gaps, and decode relies on this to compute a tagged option's
	 * ID from its tag number.
	 */
	public static final byte _CERTIFICATE = 1;
	public static final byte _EXTENDEDCERTIFICATE = 2;
	public static final byte _V1ATTRCERT = 3;
	public static final byte _V2ATTRCERT = 4;
	public static final byte _OTHER = 5;

	public CertificateChoices() {
	}

	public CertificateChoices(byte choiceID, Asn1Type element) {
		setElement(choiceID, element);
	}

	/**
	 * choiceID and element are inherited from Asn1Choice and are set through setElement.
	 */
	public String getElemName() {
		switch (choiceID) {
		case _CERTIFICATE: return "certificate";
		case _EXTENDEDCERTIFICATE: return "extendedCertificate";
		case _V1ATTRCERT: return "v1AttrCert";
		case _V2ATTRCERT: return "v2AttrCert";
		case _OTHER: return "other";
		}
		return "UNDEFINED";
	}

	public void set_certificate(Certificate value) {
		setElement(_CERTIFICATE, value);
	}

	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		// peekTag leaves the tag in buf, so the chosen element can read it again with explicit
		// true.
		Asn1Tag tag = buf.peekTag();
		if (tag.equals((short) 0, (short) 32, 16)) {
			setElement(_CERTIFICATE, new Certificate());
		} else if (tag.mClass == Asn1Tag.CTXT && tag.mIDCode >= 0 && tag.mIDCode <= 3) {
			// Context tag n maps to ID 2 + n, so [0] gives 2 (extendedCertificate) and [3] gives 5
			// (other); the constructed bit of the tag is not checked.
			setElement((byte) (_EXTENDEDCERTIFICATE + tag.mIDCode), new Asn1OpenType());
		} else {
			throw new Asn1InvalidChoiceOptionException(buf, tag);
		}
		element.decode(buf, true, 0);
	}

	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// Fails when no choice has been set or when the ID lies outside 1 to 5.
		if (element == null || choiceID < _CERTIFICATE || choiceID > _OTHER)
			throw new Asn1InvalidChoiceOptionException();
		return element.encode(buf, true);
	}
}
