/*
 * Reads and writes a list of GeneralName values held in one array. decode collects GeneralName
 * entries until the enclosing length is used up, then stores them as the array. encode writes them
 * back last to first so they come out in array order, and adds the SEQUENCE header only when
 * explicit is true. Both directions reject an empty list.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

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
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName.
 */
public class GeneralNames extends Asn1Type {

	public GeneralName[] elements;

	public GeneralNames() {
		elements = null;
	}

	public GeneralNames(GeneralName[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		// With explicit false the caller has already read the tag and passes the contents length
		// in implicitLen.
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;

		LinkedList<GeneralName> list = new LinkedList<GeneralName>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		while (!context.expired()) {
			GeneralName element = new GeneralName();
			element.decode(buf, true, 0);
			list.add(element);
		}
		// An empty SEQUENCE still decodes to a zero-length array, so the size check below is what
		// rejects it; the field keeps that empty array when the exception is thrown.
		elements = list.toArray(new GeneralName[list.size()]);
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// elements must be set before encode; a zero-length array fails here before anything is
		// written to buf.
		if (elements.length < 1)
			throw new Asn1ConsVioException("elements.length", elements.length);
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
