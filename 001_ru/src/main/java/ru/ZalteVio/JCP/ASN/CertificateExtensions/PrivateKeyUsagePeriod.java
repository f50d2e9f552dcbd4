/*
 * Holds an optional start time and end time, mapping notBefore to context tag [0] and notAfter to
 * [1], both as IMPLICIT GeneralizedTime. decode tries [0] and then [1], and either one may be
 * absent. encode writes whichever fields are non-null; when both are null the result is an empty
 * SEQUENCE.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

/**
 * PrivateKeyUsagePeriod ::= SEQUENCE { notBefore [0] IMPLICIT GeneralizedTime OPTIONAL,
 * notAfter [1] IMPLICIT GeneralizedTime OPTIONAL } (RFC 5280).
 */
public class PrivateKeyUsagePeriod extends Asn1Type {

	public Asn1GeneralizedTime notBefore;  // optional
	public Asn1GeneralizedTime notAfter;  // optional

	public PrivateKeyUsagePeriod() {
	}

	public PrivateKeyUsagePeriod(Asn1GeneralizedTime notBefore, Asn1GeneralizedTime notAfter) {
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}

	public void init() {
		notBefore = null;
		notAfter = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;
		// Both fields are cleared first so that an element absent from the input stays null.
		init();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		// matchElemTag stores the matched element's contents length here, and the time decode then
		// uses it as implicitLen.
		IntHolder lenHolder = new IntHolder();

		// context [0], primitive: the tag is consumed, the time reads its contents only
		if (context.matchElemTag((short) 0x80, (short) 0, 0, lenHolder, true)) {
			notBefore = new Asn1GeneralizedTime();
			notBefore.decode(buf, false, lenHolder.value);
		}
		if (context.matchElemTag((short) 0x80, (short) 0, 1, lenHolder, true)) {
			notAfter = new Asn1GeneralizedTime();
			notAfter.decode(buf, false, lenHolder.value);
		}
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		int len = 0;
		// written last-first
		if (notAfter != null) {
			// The time is written without its own tag, and then the context tag and the length l
			// go in front of it. For example, 15 content bytes give l = 15, and a one-byte tag
			// plus a one-byte length add 17 to len.
			int l = notAfter.encode(buf, false);
			len += l + buf.encodeTagAndLength((short) 0x80, (short) 0, 1, l);
		}
		if (notBefore != null) {
			int l = notBefore.encode(buf, false);
			len += l + buf.encodeTagAndLength((short) 0x80, (short) 0, 0, l);
		}
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		}
		return len;
	}
}
