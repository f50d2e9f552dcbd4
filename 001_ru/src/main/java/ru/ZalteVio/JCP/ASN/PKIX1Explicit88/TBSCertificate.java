/*
 * Decodes and encodes the signed body of an X.509 certificate: version, serial number, signature
 * algorithm, issuer, validity, subject and public key, then two optional unique identifiers and
 * optional extensions, in that fixed order. decode walks the members with one decode context,
 * checking each tag before handing the bytes to the member's own decoder. A mandatory member whose
 * tag is not next raises Asn1MissingRequiredException, while an absent optional member stays null.
 * encode writes the members in reverse because the encode buffer fills from the end, wrapping the
 * tagged members in their context-specific headers.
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
 * TBSCertificate ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, serialNumber,
 * signature AlgorithmIdentifier, issuer Name, validity Validity, subject Name,
 * subjectPublicKeyInfo, issuerUniqueID [1] IMPLICIT UniqueIdentifier OPTIONAL,
 * subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL, extensions [3] EXPLICIT Extensions
 * OPTIONAL } (RFC 5280). version is null when absent (v1) and is then not written.
 */
public class TBSCertificate extends Asn1Type {

	public Version version;  // default v1
	public CertificateSerialNumber serialNumber;
	public AlgorithmIdentifier signature;
	public Name issuer;
	public Validity validity;
	public Name subject;
	public SubjectPublicKeyInfo subjectPublicKeyInfo;
	public Asn1BitString issuerUniqueID;  // optional
	public Asn1BitString subjectUniqueID;  // optional
	public Extensions extensions;  // optional

	public TBSCertificate() {}

	public void init() {
		version = null;
		serialNumber = null;
		signature = null;
		issuer = null;
		validity = null;
		subject = null;
		subjectPublicKeyInfo = null;
		issuerUniqueID = null;
		subjectUniqueID = null;
		extensions = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clearing every field first makes absent optional members read as null, even when this
		// object was decoded before.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// [0] EXPLICIT: the context tag is consumed, the INTEGER reads its own tag
		if (context.matchElemTag((short) 128, (short) 32, 0, lenHolder, true)) {
			version = new Version();
			version.decode(buf, true, 0);
		}

		if (!context.matchElemTag((short) 0, (short) 0, 2, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		// Universal primitive tag 2 is INTEGER. The match did not advance, so the serial number
		// reads that tag itself.
		serialNumber = new CertificateSerialNumber();
		serialNumber.decode(buf, true, lenHolder.value);

		// Five members in a row (signature, issuer, validity, subject, subjectPublicKeyInfo) share
		// the universal SEQUENCE tag. Each check only proves that a SEQUENCE is next; which member
		// it is comes from position alone.
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signature = new AlgorithmIdentifier();
		signature.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		issuer = new Name();
		issuer.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		validity = new Validity();
		validity.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		subject = new Name();
		subject.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		subjectPublicKeyInfo = new SubjectPublicKeyInfo();
		subjectPublicKeyInfo.decode(buf, true, lenHolder.value);

		// [1] and [2] IMPLICIT BIT STRING: the tag read here stands for the BIT STRING tag
		if (context.matchElemTag((short) 128, (short) 0, 1, lenHolder, true)) {
			// Form 0 marks the [1] tag as primitive. Decoding with explicit=false reads
			// lenHolder.value content bytes as BIT STRING contents, without looking for a
			// universal tag.
			issuerUniqueID = new Asn1BitString();
			issuerUniqueID.decode(buf, false, lenHolder.value);
		}
		if (context.matchElemTag((short) 128, (short) 0, 2, lenHolder, true)) {
			subjectUniqueID = new Asn1BitString();
			subjectUniqueID.decode(buf, false, lenHolder.value);
		}

		// [3] is constructed and explicit. The true argument consumes the context tag, and
		// Extensions.decode then reads the inner SEQUENCE tag itself, so the 0 length is unused.
		if (context.matchElemTag((short) 128, (short) 32, 3, lenHolder, true)) {
			extensions = new Extensions();
			extensions.decode(buf, true, 0);
		}
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		int elemLen;

		// written last-first
		if (extensions != null) {
			elemLen = extensions.encode(buf, true);
			// The wrapper length is elemLen, the full size of the inner SEQUENCE including its own
			// header. For example, 200 bytes of extensions need a long-form length, so the header
			// A3 81 C8 adds 3 bytes.
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 3, elemLen);
		}
		if (subjectUniqueID != null) {
			// Encoding with false writes only the BIT STRING contents. The primitive [2] header
			// written next takes the place of the universal BIT STRING tag.
			elemLen = subjectUniqueID.encode(buf, false);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 0, 2, elemLen);
		}
		if (issuerUniqueID != null) {
			elemLen = issuerUniqueID.encode(buf, false);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 0, 1, elemLen);
		}
		// The mandatory members are encoded unconditionally, so each one must be set before encode
		// is called.
		len += subjectPublicKeyInfo.encode(buf, true);
		len += subject.encode(buf, true);
		len += validity.encode(buf, true);
		len += issuer.encode(buf, true);
		len += signature.encode(buf, true);
		len += serialNumber.encode(buf, true);
		// The version is omitted when it is null or equal to v1, the DEFAULT value. For example,
		// v3 writes INTEGER 02 01 02 (3 bytes) inside A0 03 (2 bytes), adding 5 to len.
		if (version != null && version.value != Version.v1) {
			elemLen = version.encode(buf, true);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 0, elemLen);
		}

		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
