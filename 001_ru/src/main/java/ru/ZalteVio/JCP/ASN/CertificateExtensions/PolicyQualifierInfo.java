/*
 * Decodes and encodes a policy qualifier as an identifier followed by an optional qualifier that
 * is left undecoded. decode requires the OBJECT IDENTIFIER first and takes the single element
 * after it as the qualifier. encode writes the qualifier only when it is non-null, and always
 * writes the identifier.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

/**
 * PolicyQualifierInfo ::= SEQUENCE { policyQualifierId OBJECT IDENTIFIER, qualifier ANY DEFINED BY
 * policyQualifierId OPTIONAL } (RFC 5280). The qualifier is kept as an open type.
 */
public class PolicyQualifierInfo extends Asn1Type {

	public Asn1ObjectIdentifier policyQualifierId;
	/**
	 * Any Asn1Type can be set here for encoding, but decode always stores an Asn1OpenType.
	 */
	public Asn1Type qualifier;  // optional

	public PolicyQualifierInfo() {}

	public PolicyQualifierInfo(Asn1ObjectIdentifier policyQualifierId, Asn1Type qualifier) {
		this.policyQualifierId = policyQualifierId;
		this.qualifier = qualifier;
	}

	public void init() {
		policyQualifierId = null;
		qualifier = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clears both fields so that a reused object does not keep a qualifier from an earlier
		// decode.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// Checks for a universal OBJECT IDENTIFIER (tag 6) without consuming it, because the
		// decode below reads the tag itself; any other tag throws.
		if (!context.matchElemTag((short) 0, (short) 0, 6, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		policyQualifierId = new Asn1ObjectIdentifier();
		policyQualifierId.decode(buf, true, lenHolder.value);

		// If bytes remain in the SEQUENCE, the next element becomes the qualifier whatever its tag
		// is.
		if (!context.expired()) {
			qualifier = new Asn1OpenType();
			qualifier.decode(buf, true, 0);
		}
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		// written last-first
		if (qualifier != null)
			len += qualifier.encode(buf, true);
		len += policyQualifierId.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
