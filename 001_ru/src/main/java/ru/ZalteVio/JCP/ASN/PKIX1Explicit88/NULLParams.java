/*
 * Encodes and decodes the ASN.1 NULL value, which has a tag and a zero length but no content
 * bytes. Any non-zero length on decode is an error.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * ASN.1 NULL used as absent algorithm parameters: universal tag 5 with no contents.
 */
public class NULLParams extends Asn1Type {

	/**
	 * Tag class 0 (universal), form 0 (primitive), number 5.
	 */
	public static final Asn1Tag TAG = new Asn1Tag((short) 0, (short) 0, 5);

	public NULLParams() {
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		int len = explicit ? matchTag(buf, TAG) : implicitLen;
		if (len != 0) {
			throw new Asn1Exception("NULL with contents of " + len + " bytes");
		}
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// Explicit mode writes the two bytes 05 00 and returns 2. Implicit mode writes nothing and
		// returns 0, since NULL has no contents.
		return explicit ? buf.encodeTagAndLength(TAG, 0) : 0;
	}
}
