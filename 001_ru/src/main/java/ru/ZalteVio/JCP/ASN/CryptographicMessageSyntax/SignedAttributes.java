/*
 * Reads a SET of attributes in the order received and writes them sorted by their encodings.
 * decode takes attributes until the contents are used up and rejects an empty SET. encode
 * DER-encodes each attribute into a separate buffer, sorts the resulting byte strings and writes
 * them out, so the output order can differ from the array order.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1DerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Attribute;

/**
 * SignedAttributes ::= SET SIZE (1..MAX) OF Attribute. Encoded in DER order, since the signature
 * is computed over this encoding.
 */
public class SignedAttributes extends Asn1Type {

	public Attribute[] elements;

	public SignedAttributes() {
		elements = null;
	}

	public SignedAttributes(Attribute[] elements) {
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
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
		// DER: each element is encoded on its own and the encodings are written in ascending order
		int len = 0;
		// A DER buffer gives each attribute one fixed encoding before the encodings are compared.
		Asn1BerEncodeBuffer elemBuffer = new Asn1DerEncodeBuffer();
		Asn1OctetString[] encoded = new Asn1OctetString[elements.length];
		for (int i = 0; i < elements.length; i++) {
			// len adds up the bytes of each encoding, which is the same count written to buf
			// below, so it is ready for the SET header.
			len += elements[i].encode(elemBuffer, true);
			// getMsgCopy takes the bytes just written, and reset clears the buffer before the next
			// attribute is encoded.
			encoded[i] = new Asn1OctetString(elemBuffer.getMsgCopy());
			elemBuffer.reset();
		}
		Arrays.sort(encoded);
		// written last-first, so the largest goes in first
		for (int i = encoded.length - 1; i >= 0; i--) {
			// explicit false writes only the stored bytes, which already hold each attribute's tag
			// and length, with no added OCTET STRING header.
			encoded[i].encode(buf, false);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SET, len);
		}
		return len;
	}
}
