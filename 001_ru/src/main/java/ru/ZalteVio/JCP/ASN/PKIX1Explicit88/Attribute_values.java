/*
 * Holds the values of one attribute as a SET OF and converts them to and from BER. decode wraps
 * every value, whatever its tag, in an Asn1OpenType that keeps its whole encoding. encode writes
 * each element back, last first, through the Asn1Type it holds, so the array may mix open types
 * and typed values.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import java.util.ArrayList;
import java.util.List;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * SET OF attribute values. Decoding keeps each value as an Asn1OpenType; Attribute.checkTC then
 * re-decodes them as the attribute's type when it is known.
 */
public class Attribute_values extends Asn1Type {

	public Asn1Type[] elements;

	public Attribute_values() {
		elements = null;
	}

	public Attribute_values(Asn1Type[] elements) {
		this.elements = elements;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SET) : implicitLen;

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		List<Asn1Type> list = new ArrayList<Asn1Type>();
		while (!context.expired()) {
			// An open type accepts any tag, so no value is rejected here, and an empty SET gives a
			// zero-length array.
			Asn1OpenType value = new Asn1OpenType();
			value.decode(buf, true, 0);
			list.add(value);
		}
		elements = list.toArray(new Asn1Type[list.size()]);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		// written last-first
		for (int i = elements.length - 1; i >= 0; i--) {
			len += elements[i].encode(buf, true);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SET, len);
		}
		return len;
	}
}
