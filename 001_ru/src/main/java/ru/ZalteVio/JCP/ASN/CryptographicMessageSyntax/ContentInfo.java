/*
 * Wraps one content value together with its type identifier. decode reads the OBJECT IDENTIFIER
 * and then the [0] wrapper, and uses the identifier to pick the content class: SignedData for the
 * signed-data identifier, an open type for any other. encode writes the content, puts the
 * constructed [0] tag in front of it, then writes the identifier and, when explicit is true, the
 * SEQUENCE header.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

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
 * ContentInfo ::= SEQUENCE { contentType ContentType, content [0] EXPLICIT ANY DEFINED BY
 * contentType } (RFC 3852). Signed data is decoded as SignedData, any other content is kept as an
 * open type.
 */
public class ContentInfo extends Asn1Type {

	public Asn1ObjectIdentifier contentType;
	public Asn1Type content;

	public ContentInfo() {}

	public ContentInfo(Asn1ObjectIdentifier contentType, Asn1Type content) {
		this.contentType = contentType;
		this.content = content;
	}

	public void init() {
		contentType = null;
		content = null;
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

		// Tag 6 is the universal OBJECT IDENTIFIER; the tag is left in buf for the decode below.
		if (!context.matchElemTag((short) 0, (short) 0, 6, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		contentType = new Asn1ObjectIdentifier();
		contentType.decode(buf, true, lenHolder.value);

		// [0] EXPLICIT: the context tag is consumed, the content reads its own tag
		if (!context.matchElemTag((short) 128, (short) 32, 0, lenHolder, true))
			throw new Asn1MissingRequiredException(buf);
		// Compares by value against a new identifier built from the signed-data constant; content
		// of any other type is kept whole and not parsed.
		if (contentType.equals(new Asn1ObjectIdentifier(_CryptographicMessageSyntaxValues.id_signedData)))
			content = new SignedData();
		else
			content = new Asn1OpenType();
		content.decode(buf, true, 0);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int elemLen = content.encode(buf, true);
		// elemLen is the length of the whole inner encoding including its own tag, which makes it
		// the contents length of [0].
		int len = elemLen + buf.encodeTagAndLength((short) 128, (short) 32, 0, elemLen);
		len += contentType.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
