/*
 * Decodes and encodes a SEQUENCE of Extension values that must hold at least one element, on both
 * the decode and the encode path. decode reads elements until the content length is used up.
 * encode writes the elements back-to-front into the encode buffer, then adds the SEQUENCE header
 * when explicit is true.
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
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension.
 */
public class Extensions extends Asn1Type {

	public Extension[] elements;

	public Extensions() {
		elements = null;
	}

	public Extensions(Extension[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;

		LinkedList<Extension> list = new LinkedList<Extension>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		// Each Extension reads its own SEQUENCE tag because explicit is true, so the 0 length
		// argument is not used. The context ends the loop once len content bytes are consumed.
		while (!context.expired()) {
			Extension extension = new Extension();
			extension.decode(buf, true, 0);
			list.add(extension);
		}
		elements = list.toArray(new Extension[list.size()]);
		// The size rule is checked only after the loop, so an empty SEQUENCE (30 00) is read in
		// full and then rejected.
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
		int len = 0;
		// written last-first
		for (int i = elements.length - 1; i >= 0; i--) {
			// Adds each element's full size. For example, extensions of 10 and 12 bytes give len
			// 22, and the SEQUENCE header adds 2 more (a tag byte and a one-byte length), so 24 is
			// returned.
			len += elements[i].encode(buf, true);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		}
		return len;
	}
}
