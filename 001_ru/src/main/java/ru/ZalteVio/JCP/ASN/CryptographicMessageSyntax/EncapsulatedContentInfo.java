/*
 * Reads and writes the content type and, when present, the content octets. decode requires the
 * OBJECT IDENTIFIER and then looks for an optional [0] wrapper. Because the wrapper and this
 * SEQUENCE may both use indefinite lengths, decode reads their end-of-contents markers itself.
 * encode wraps eContent in a constructed [0] only when it is non-null, then writes the type
 * identifier.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

/**
 * EncapsulatedContentInfo ::= SEQUENCE { eContentType ContentType, eContent [0] EXPLICIT OCTET
 * STRING OPTIONAL }. eContent is null for a detached signature.
 */
public class EncapsulatedContentInfo extends Asn1Type {

	public Asn1ObjectIdentifier eContentType;
	public Asn1OctetString eContent;  // optional

	public EncapsulatedContentInfo() {}

	public EncapsulatedContentInfo(Asn1ObjectIdentifier eContentType, Asn1OctetString eContent) {
		this.eContentType = eContentType;
		this.eContent = eContent;
	}

	public void init() {
		eContentType = null;
		eContent = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clears both fields so that a detached input leaves eContent null.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		if (!context.matchElemTag((short) 0, (short) 0, 6, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		eContentType = new Asn1ObjectIdentifier();
		eContentType.decode(buf, true, lenHolder.value);

		// [0] EXPLICIT: the context tag is consumed, the OCTET STRING reads its own tag
		if (context.matchElemTag((short) 128, (short) 32, 0, lenHolder, true)) {
			eContent = new Asn1OctetString();
			// The OCTET STRING reads its own tag and length, hence explicit true with length 0.
			eContent.decode(buf, true, 0);
			if (lenHolder.value < 0)  // indefinite length: its end-of-contents marker follows
				matchTag(buf, (short) 0, (short) 0, 0);
		}
		// len is negative here only when this SEQUENCE itself used an indefinite length.
		if (len < 0 && eContent != null)  // so does this SEQUENCE's; without eContent matchElemTag took it
			matchTag(buf, (short) 0, (short) 0, 0);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		// written last-first
		if (eContent != null) {
			// For example, a 10-byte OCTET STRING encoding (2 header bytes and 8 content bytes)
			// gives elemLen 10, and the [0] header adds 2 more, so len is 12 before the identifier
			// is added.
			int elemLen = eContent.encode(buf, true);
			len += elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 0, elemLen);
		}
		len += eContentType.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
