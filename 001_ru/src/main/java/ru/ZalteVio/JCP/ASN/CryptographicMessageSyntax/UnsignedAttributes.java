/*
 * Holds a signer's unsigned attributes as a SET OF Attribute that must have at least one entry,
 * and converts it to and from BER. decode reads Attribute elements until the content length is
 * used up and then rejects an empty result. encode checks the same bound before writing the
 * elements in reverse, so their order is kept.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.LinkedList;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Attribute;

/**
 * UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute.
 */
public class UnsignedAttributes extends Asn1Type {

	public Attribute[] elements;

	public UnsignedAttributes() {
		elements = null;
	}

	public UnsignedAttributes(Attribute[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SET) : implicitLen;

		LinkedList<Attribute> list = new LinkedList<Attribute>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		while (!context.expired()) {
			Attribute element = new Attribute();
			element.decode(buf, true, 0);
			list.add(element);
		}
		elements = list.toArray(new Attribute[list.size()]);
		// The SIZE (1..MAX) bound is checked only after the loop, so an empty SET is read
		// completely and then fails with the count 0.
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// Checked before any byte is written, so a rejected value leaves the buffer as it was.
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
		int len = 0;
		// written last-first, in the order the elements were read or set
		for (int i = elements.length - 1; i >= 0; i--) {
			len += elements[i].encode(buf, true);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SET, len);
		}
		return len;
	}
}
