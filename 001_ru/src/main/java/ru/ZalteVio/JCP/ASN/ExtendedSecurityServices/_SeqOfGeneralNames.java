/*
 * Holds the receipt list as a SEQUENCE OF GeneralNames and converts it to and from BER. decode
 * reads one GeneralNames element after another until the enclosing length is used up and collects
 * them into the array. encode writes the array backwards so the output order matches it. No
 * element count is enforced, so an empty list round-trips as a zero-length array.
 */
package ru.ZalteVio.JCP.ASN.ExtendedSecurityServices;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.LinkedList;

import ru.ZalteVio.JCP.ASN.CertificateExtensions.GeneralNames;

/**
 * SEQUENCE OF GeneralNames: the receiptList of ReceiptsFrom (RFC 2634).
 */
public class _SeqOfGeneralNames extends Asn1Type {

	public GeneralNames[] elements;

	public _SeqOfGeneralNames() {
		elements = null;
	}

	public _SeqOfGeneralNames(GeneralNames[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;

		LinkedList<GeneralNames> list = new LinkedList<GeneralNames>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		while (!context.expired()) {
			GeneralNames element = new GeneralNames();
			// Decoded with explicit true and length 0, so each element reads its own tag and
			// length from the buffer.
			element.decode(buf, true, 0);
			list.add(element);
		}
		elements = list.toArray(new GeneralNames[list.size()]);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// elements must be non-null before encoding; a zero-length array writes only the header
		// when explicit is set.
		int len = 0;
		// written last-first, in the order the elements were read or set
		for (int i = elements.length - 1; i >= 0; i--) {
			len += elements[i].encode(buf, true);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		}
		return len;
	}
}
