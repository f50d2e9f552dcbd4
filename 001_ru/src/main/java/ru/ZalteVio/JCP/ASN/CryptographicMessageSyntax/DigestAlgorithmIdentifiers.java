/*
 * Reads and writes the SET of digest algorithm identifiers used in SignedData. decode takes
 * elements until the contents are used up, each element reading its own SEQUENCE tag, and an empty
 * SET gives an empty array. encode writes the array last to first so the output follows array
 * order without sorting, and adds the SET header only when explicit is true.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.LinkedList;

/**
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier.
 */
public class DigestAlgorithmIdentifiers extends Asn1Type {

	public DigestAlgorithmIdentifier[] elements;

	public DigestAlgorithmIdentifiers() {
		elements = null;
	}

	public DigestAlgorithmIdentifiers(DigestAlgorithmIdentifier[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		// implicitLen is used only when explicit is false; SignedData calls this with explicit
		// true after checking the SET tag.
		int len = explicit ? matchTag(buf, Asn1Tag.SET) : implicitLen;

		LinkedList<DigestAlgorithmIdentifier> list = new LinkedList<DigestAlgorithmIdentifier>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		while (!context.expired()) {
			DigestAlgorithmIdentifier element = new DigestAlgorithmIdentifier();
			element.decode(buf, true, 0);
			list.add(element);
		}
		// Duplicate identifiers are kept as they appear.
		elements = list.toArray(new DigestAlgorithmIdentifier[list.size()]);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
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
