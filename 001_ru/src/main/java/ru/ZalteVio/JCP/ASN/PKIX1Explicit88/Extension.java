/*
 * Holds one certificate extension and converts it to and from BER. decode reads the OID, then a
 * BOOLEAN only if the next tag is one, then the OCTET STRING value. encode writes them back
 * last-first and leaves out the BOOLEAN unless it is present and true. A decoded false is
 * therefore not written again.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Boolean;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }. critical is null when absent, and false is not written (DER).
 */
public class Extension extends Asn1Type {

	public Asn1ObjectIdentifier extnID;
	public Asn1Boolean critical;  // default FALSE
	public Asn1OctetString extnValue;

	public Extension() {}

	public Extension(Asn1ObjectIdentifier extnID, Asn1Boolean critical, Asn1OctetString extnValue) {
		this.extnID = extnID;
		this.critical = critical;
		this.extnValue = extnValue;
	}

	public Extension(int[] extnID, boolean critical, byte[] extnValue) {
		this(new Asn1ObjectIdentifier(extnID), new Asn1Boolean(critical), new Asn1OctetString(extnValue));
	}

	public void init() {
		extnID = null;
		critical = null;
		extnValue = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		// Clearing first matters for critical: without it, an absent BOOLEAN would keep the value
		// from the previous decode.
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		if (!context.matchElemTag((short) 0, (short) 0, 6, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		extnID = new Asn1ObjectIdentifier();
		extnID.decode(buf, true, lenHolder.value);

		// universal BOOLEAN (1), optional
		if (context.matchElemTag((short) 0, (short) 0, 1, lenHolder, false)) {
			critical = new Asn1Boolean();
			critical.decode(buf, true, lenHolder.value);
		}

		// When no BOOLEAN was found, the tag was left unread, so this match tests the same tag and
		// an OCTET STRING right after the OID becomes extnValue.
		if (!context.matchElemTag((short) 0, (short) 0, 4, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		extnValue = new Asn1OctetString();
		extnValue.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = extnValue.encode(buf, true);
		// A critical of false, whether null or a stored false, writes nothing. So new
		// Extension(oid, false, bytes), which stores a non-null false, encodes the same as one
		// with critical null.
		if (critical != null && critical.value)
			len += critical.encode(buf, true);
		len += extnID.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
