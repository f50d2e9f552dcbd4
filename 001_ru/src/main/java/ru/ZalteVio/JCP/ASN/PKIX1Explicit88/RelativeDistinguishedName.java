/*
 * Decodes and encodes one relative distinguished name: a SET of attribute type-and-value pairs
 * that must hold at least one pair. decode gathers pairs until the SET content is used up. encode
 * writes them back-to-front into the encode buffer and adds the SET header when explicit is true.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.LinkedList;

/**
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue. The elements are
 * written in the order they were read, so a decoded name encodes back to the same bytes.
 */
public class RelativeDistinguishedName extends Asn1Type {

	public AttributeTypeAndValue[] elements;

	public RelativeDistinguishedName() {
		elements = null;
	}

	public RelativeDistinguishedName(AttributeTypeAndValue[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		// SET is universal constructed tag 17 (the byte 31), and the explicit path requires
		// exactly that tag.
		int len = explicit ? matchTag(buf, Asn1Tag.SET) : implicitLen;

		LinkedList<AttributeTypeAndValue> list = new LinkedList<AttributeTypeAndValue>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		while (!context.expired()) {
			AttributeTypeAndValue value = new AttributeTypeAndValue();
			// Each pair reads its own SEQUENCE tag, so the 0 length argument is not used.
			value.decode(buf, true, 0);
			list.add(value);
		}
		elements = list.toArray(new AttributeTypeAndValue[list.size()]);
		// The size rule is checked after reading, so an empty SET (31 00) is consumed before it is
		// rejected.
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// The one-element minimum is enforced before anything is written, so a rejected value
		// leaves the encode buffer untouched.
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
		int len = 0;
		// written last-first
		for (int i = elements.length - 1; i >= 0; i--) {
			// For example, a single pair of 11 bytes gives len 11, and the SET header 31 0B adds
			// 2, for a result of 13.
			len += elements[i].encode(buf, true);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SET, len);
		}
		return len;
	}
}
