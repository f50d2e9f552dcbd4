/*
 * Decodes and encodes the ordered list of relative distinguished names that forms a certificate
 * name. decode reads one RDN after another until the SEQUENCE content is used up, keeping the wire
 * order in the array. encode walks the array from the end because the encode buffer grows toward
 * the front, which puts element 0 first in the output.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.LinkedList;

/**
 * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName. An empty sequence (an empty name) is
 * allowed.
 */
public class RDNSequence extends Asn1Type {

	public RelativeDistinguishedName[] elements;

	public RDNSequence() {
		elements = null;
	}

	public RDNSequence(RelativeDistinguishedName[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;

		LinkedList<RelativeDistinguishedName> list = new LinkedList<RelativeDistinguishedName>();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		while (!context.expired()) {
			RelativeDistinguishedName rdn = new RelativeDistinguishedName();
			// Each RDN reads its own SET tag, so the 0 length is unused. A zero-length SEQUENCE
			// ends the loop at once and yields an empty array, with no size check.
			rdn.decode(buf, true, 0);
			list.add(rdn);
		}
		elements = list.toArray(new RelativeDistinguishedName[list.size()]);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// With an empty array the loop does nothing, and when explicit is true only the two bytes
		// 30 00 are written.
		int len = 0;
		// written last-first
		for (int i = elements.length - 1; i >= 0; i--) {
			len += elements[i].encode(buf, true);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		}
		return len;
	}
}
