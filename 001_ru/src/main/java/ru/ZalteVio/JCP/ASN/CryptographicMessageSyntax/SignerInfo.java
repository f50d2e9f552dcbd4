/*
 * Holds one signer's entry of a CMS signed message and converts it to and from BER through the
 * ASN.1 runtime buffers. decode walks the SEQUENCE content in field order, matching each element's
 * tag before creating and decoding it. It leaves the two optional attribute sets null when their
 * context tags are absent. encode writes the same fields in reverse order and, for each attribute
 * set present, adds a context tag in place of the SET tag.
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
 * SignerInfo ::= SEQUENCE { version CMSVersion, sid SignerIdentifier, digestAlgorithm,
 * signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL, signatureAlgorithm, signature
 * SignatureValue, unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL } (RFC 3852).
 */
public class SignerInfo extends Asn1Type {

	public CMSVersion version;
	public SignerIdentifier sid;
	public DigestAlgorithmIdentifier digestAlgorithm;
	public SignedAttributes signedAttrs;  // optional
	public SignatureAlgorithmIdentifier signatureAlgorithm;
	public SignatureValue signature;
	public UnsignedAttributes unsignedAttrs;  // optional

	public SignerInfo() {}

	public SignerInfo(CMSVersion version, SignerIdentifier sid, DigestAlgorithmIdentifier digestAlgorithm,
		SignedAttributes signedAttrs, SignatureAlgorithmIdentifier signatureAlgorithm,
		SignatureValue signature, UnsignedAttributes unsignedAttrs)
	{
		this.version = version;
		this.sid = sid;
		this.digestAlgorithm = digestAlgorithm;
		this.signedAttrs = signedAttrs;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signature = signature;
		this.unsignedAttrs = unsignedAttrs;
	}

	public void init() {
		version = null;
		sid = null;
		digestAlgorithm = null;
		signedAttrs = null;
		signatureAlgorithm = null;
		signature = null;
		unsignedAttrs = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clears every field first so that, when this object is decoded again, an attribute set
		// absent from the new input does not keep a value from the earlier decode.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// Class 0 and form 0 mean universal primitive, and id 2 is INTEGER. The last argument
		// false leaves the tag unread, so version.decode reads it again with explicit true.
		if (!context.matchElemTag((short) 0, (short) 0, 2, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		version = new CMSVersion();
		version.decode(buf, true, lenHolder.value);

		// the CHOICE reads its own tag
		if (context.expired())
			throw new Asn1MissingRequiredException(buf);
		sid = new SignerIdentifier();
		sid.decode(buf, true, 0);

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		digestAlgorithm = new DigestAlgorithmIdentifier();
		digestAlgorithm.decode(buf, true, lenHolder.value);

		// [0] IMPLICIT: the tag read here stands for the SET tag
		if (context.matchElemTag((short) 128, (short) 32, 0, lenHolder, true)) {
			// Reached only when the constructed context tag [0] (class 128, form 32) matched. With
			// the last argument true, its tag and length are consumed, so the SET content is
			// decoded with explicit false and the matched length.
			signedAttrs = new SignedAttributes();
			signedAttrs.decode(buf, false, lenHolder.value);
		}

		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signatureAlgorithm = new SignatureAlgorithmIdentifier();
		signatureAlgorithm.decode(buf, true, lenHolder.value);

		if (!context.matchElemTag((short) 0, (short) 0, 4, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		signature = new SignatureValue();
		signature.decode(buf, true, lenHolder.value);

		if (context.matchElemTag((short) 128, (short) 32, 1, lenHolder, true)) {
			unsignedAttrs = new UnsignedAttributes();
			unsignedAttrs.decode(buf, false, lenHolder.value);
		}
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		int elemLen;

		// written last-first
		if (unsignedAttrs != null) {
			// elemLen counts only the SET content, so the [1] tag and length written in front of
			// it must be summed too: 10 content bytes plus one tag byte and one short-form length
			// byte give 12.
			elemLen = unsignedAttrs.encode(buf, false);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 1, elemLen);
		}
		// The five required fields must be non-null here; only the two attribute sets may be
		// absent.
		len += signature.encode(buf, true);
		len += signatureAlgorithm.encode(buf, true);
		if (signedAttrs != null) {
			elemLen = signedAttrs.encode(buf, false);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 0, elemLen);
		}
		len += digestAlgorithm.encode(buf, true);
		len += sid.encode(buf, true);
		len += version.encode(buf, true);

		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
