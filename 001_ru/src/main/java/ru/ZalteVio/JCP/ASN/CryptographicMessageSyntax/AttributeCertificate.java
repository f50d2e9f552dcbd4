/*
 * Reads and writes a signed attribute certificate as three required parts in a fixed order: the
 * certificate body kept undecoded, the signature algorithm, and the signature bits. decode checks
 * each tag before handing the element to its type, and throws Asn1MissingRequiredException at the
 * first part that is missing. encode writes all three parts, so all must be non-null.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1BitString;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * AttributeCertificate ::= SEQUENCE { acinfo AttributeCertificateInfo, signatureAlgorithm
 * AlgorithmIdentifier, signatureValue BIT STRING } (RFC 3281). acinfo is kept as its whole
 * encoding, since no code reads its fields.
 */
public class AttributeCertificate extends Asn1Type {

	public Asn1OpenType acinfo;
	public AlgorithmIdentifier signatureAlgorithm;
	public Asn1BitString signatureValue;

	public AttributeCertificate() {}

	public AttributeCertificate(Asn1OpenType acinfo, AlgorithmIdentifier signatureAlgorithm,
		Asn1BitString signatureValue)
	{
		this.acinfo = acinfo;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signatureValue = signatureValue;
	}

	public void init() {
		acinfo = null;
		signatureAlgorithm = null;
		signatureValue = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// acinfo must start with a universal constructed SEQUENCE tag (class 0, form 32, id 16);
		// the tag stays in buf so the open type keeps it with the rest.
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		acinfo = new Asn1OpenType();
		// explicit is true with length 0, so the open type reads the tag and length from buf
		// itself.
		acinfo.decode(buf, true, 0);

		// Same SEQUENCE tag check as above, this time for the AlgorithmIdentifier.
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signatureAlgorithm = new AlgorithmIdentifier();
		signatureAlgorithm.decode(buf, true, lenHolder.value);

		// Tag 3 is the universal BIT STRING.
		if (!context.matchElemTag((short) 0, (short) 0, 3, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signatureValue = new Asn1BitString();
		signatureValue.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = signatureValue.encode(buf, true);
		len += signatureAlgorithm.encode(buf, true);
		len += acinfo.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
