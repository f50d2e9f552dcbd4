/*
 * Decodes and encodes the validity period of a certificate as two Time values, notBefore then
 * notAfter. decode counts how many bytes the two times consumed and compares that with the
 * SEQUENCE length. encode writes notAfter first, since the encode buffer fills from the end.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Validity ::= SEQUENCE { notBefore Time, notAfter Time } (RFC 5280).
 */
public class Validity extends Asn1Type {

	public Time notBefore;
	public Time notAfter;

	public Validity() {
	}

	public Validity(Time notBefore, Time notAfter) {
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;
		// The count is taken after the SEQUENCE header has been read, so the difference below
		// counts content bytes only.
		int start = buf.getByteCount();
		notBefore = new Time();
		notBefore.decode(buf, true, 0);
		notAfter = new Time();
		notAfter.decode(buf, true, 0);
		// For example, two 15-byte UTCTimes consume 30 bytes and pass when len is 30. A negative
		// len skips the check.
		if (len >= 0 && buf.getByteCount() - start != len) {
			throw new Asn1Exception("Validity of " + len + " bytes holds " + (buf.getByteCount() - start));
		}
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = notAfter.encode(buf, true);
		len += notBefore.encode(buf, true);
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		}
		return len;
	}
}
