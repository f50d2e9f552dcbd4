/*
 * Holds a certificate's three parts and converts them to and from BER. decode checks each
 * element's universal tag in turn, two SEQUENCEs and then a BIT STRING, and throws when one is
 * missing. encode needs all three fields non-null. It writes signature, signatureAlgorithm and
 * tbsCertificate in that reverse order and adds the outer SEQUENCE header when asked.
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
 * Certificate ::= SEQUENCE { tbsCertificate TBSCertificate, signatureAlgorithm
 * AlgorithmIdentifier, signature BIT STRING } (RFC 5280).
 */
public class Certificate extends Asn1Type {

	public TBSCertificate tbsCertificate;
	public AlgorithmIdentifier signatureAlgorithm;
	public Asn1BitString signature;

	public Certificate() {}

	public Certificate(TBSCertificate tbsCertificate, AlgorithmIdentifier signatureAlgorithm,
		Asn1BitString signature)
	{
		this.tbsCertificate = tbsCertificate;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signature = signature;
	}

	public void init() {
		tbsCertificate = null;
		signatureAlgorithm = null;
		signature = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clears all three fields so nothing from an earlier decode remains in this object.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// Form 32 with id 16 is a constructed SEQUENCE. false leaves the tag in the buffer for
		// tbsCertificate.decode to read with explicit true.
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		tbsCertificate = new TBSCertificate();
		tbsCertificate.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signatureAlgorithm = new AlgorithmIdentifier();
		signatureAlgorithm.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 0, 3, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signature = new Asn1BitString();
		signature.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = signature.encode(buf, true);
		len += signatureAlgorithm.encode(buf, true);
		len += tbsCertificate.encode(buf, true);
		// The result counts the content plus, with explicit, the header. For example, 300 content
		// bytes need a three-byte long-form length (0x82 and two bytes), so with one tag byte the
		// result is 304.
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
