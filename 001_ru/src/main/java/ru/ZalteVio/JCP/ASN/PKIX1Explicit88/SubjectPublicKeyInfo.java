/*
 * Decodes and encodes a public key together with the identifier of its algorithm: an
 * AlgorithmIdentifier SEQUENCE followed by a BIT STRING. decode resets both fields, confirms each
 * member's tag through the decode context without consuming it, and lets the member read its own
 * tag. encode writes the key first and the algorithm second, because the encode buffer fills from
 * the end.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1BitString;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }.
 */
public class SubjectPublicKeyInfo extends Asn1Type {

	public AlgorithmIdentifier algorithm;
	public Asn1BitString subjectPublicKey;

	public SubjectPublicKeyInfo() {}

	public SubjectPublicKeyInfo(AlgorithmIdentifier algorithm, Asn1BitString subjectPublicKey) {
		this.algorithm = algorithm;
		this.subjectPublicKey = subjectPublicKey;
	}

	public void init() {
		algorithm = null;
		subjectPublicKey = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		// The len parameter doubles as the content length. Explicit mode overwrites it with the
		// length found after the SEQUENCE tag, and implicit mode uses the caller's value.
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// Class 0, form 32 (constructed) and number 16 make the universal SEQUENCE tag of the
		// AlgorithmIdentifier. The false argument leaves the tag unread.
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		algorithm = new AlgorithmIdentifier();
		algorithm.decode(buf, true, lenHolder.value);

		// universal BIT STRING (3)
		if (!context.matchElemTag((short) 0, (short) 0, 3, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		subjectPublicKey = new Asn1BitString();
		// The BIT STRING decodes its own tag and length, so lenHolder.value is not needed in
		// explicit mode.
		subjectPublicKey.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = subjectPublicKey.encode(buf, true);
		// For example, a 72-byte BIT STRING and a 31-byte algorithm give 103 content bytes. That
		// fits a one-byte length, so the SEQUENCE header adds 2 and 105 is returned.
		len += algorithm.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
