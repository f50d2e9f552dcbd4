/*
 * Reads and writes the signed-data structure: version, digest algorithms, encapsulated content,
 * optional certificates and CRLs, and signer infos, in that fixed order. decode checks each
 * required tag without consuming it and lets the element read it. The two optional sets are
 * matched by their context tags, which are consumed, and are read as IMPLICIT with the length
 * found. encode writes the fields in reverse and puts a constructed [0] or [1] header in front of
 * each optional set that is non-null.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

/**
 * SignedData ::= SEQUENCE { version CMSVersion, digestAlgorithms DigestAlgorithmIdentifiers,
 * encapContentInfo EncapsulatedContentInfo, certificates [0] IMPLICIT CertificateSet OPTIONAL,
 * crls [1] IMPLICIT RevocationInfoChoices OPTIONAL, signerInfos SignerInfos } (RFC 3852).
 */
public class SignedData extends Asn1Type {

	public CMSVersion version;
	public DigestAlgorithmIdentifiers digestAlgorithms;
	public EncapsulatedContentInfo encapContentInfo;
	/**
	 * Null when the [0] set is absent, and encode then writes no [0] element.
	 */
	public CertificateSet certificates;  // optional
	public RevocationInfoChoices crls;  // optional
	public SignerInfos signerInfos;

	public SignedData() {}

	public SignedData(CMSVersion version, DigestAlgorithmIdentifiers digestAlgorithms,
		EncapsulatedContentInfo encapContentInfo, CertificateSet certificates,
		RevocationInfoChoices crls, SignerInfos signerInfos)
	{
		this.version = version;
		this.digestAlgorithms = digestAlgorithms;
		this.encapContentInfo = encapContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	public void init() {
		version = null;
		digestAlgorithms = null;
		encapContentInfo = null;
		certificates = null;
		crls = null;
		signerInfos = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clears all six fields so that optional parts missing from this input stay null.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// Tag 2 is the universal INTEGER that holds the version.
		if (!context.matchElemTag((short) 0, (short) 0, 2, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		version = new CMSVersion();
		version.decode(buf, true, lenHolder.value);

		// Tag 17 with the constructed bit (32) is the universal SET.
		if (!context.matchElemTag((short) 0, (short) 32, 17, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		digestAlgorithms = new DigestAlgorithmIdentifiers();
		digestAlgorithms.decode(buf, true, lenHolder.value);

		// The encapsulated content must be a SEQUENCE (constructed, tag 16).
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		encapContentInfo = new EncapsulatedContentInfo();
		encapContentInfo.decode(buf, true, lenHolder.value);

		// [0] and [1] IMPLICIT: the tag read here stands for the SET tag
		if (context.matchElemTag((short) 128, (short) 32, 0, lenHolder, true)) {
			certificates = new CertificateSet();
			// explicit false: the set decoder takes lenHolder.value as its contents length instead
			// of reading a SET tag.
			certificates.decode(buf, false, lenHolder.value);
		}
		if (context.matchElemTag((short) 128, (short) 32, 1, lenHolder, true)) {
			crls = new RevocationInfoChoices();
			crls.decode(buf, false, lenHolder.value);
		}

		// signerInfos is the last element and is required, so a missing SET here throws.
		if (!context.matchElemTag((short) 0, (short) 32, 17, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signerInfos = new SignerInfos();
		signerInfos.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		int elemLen;

		// written last-first
		len += signerInfos.encode(buf, true);
		if (crls != null) {
			// For example, 200 content bytes give elemLen 200; the [1] header is one tag byte plus
			// the two-byte long-form length 0x81 0xC8, so len grows by 203.
			elemLen = crls.encode(buf, false);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 1, elemLen);
		}
		if (certificates != null) {
			elemLen = certificates.encode(buf, false);
			// [0] is written after [1] so that, read front to back, the certificates come before
			// the CRLs.
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 0, elemLen);
		}
		len += encapContentInfo.encode(buf, true);
		len += digestAlgorithms.encode(buf, true);
		len += version.encode(buf, true);

		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
