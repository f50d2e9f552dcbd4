/*
 * Decodes and encodes a hash algorithm identifier followed by an octet-string hash value, in that
 * fixed order. decode checks each member's tag through the decode context without consuming it,
 * then lets the member decode its own tag. encode writes the value first and the algorithm second,
 * because the encode buffer fills from the end.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

/**
 * OtherHashAlgAndValue ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashValue OtherHashValue }
 * (RFC 5126).
 */
public class OtherHashAlgAndValue extends Asn1Type {

	public AlgorithmIdentifier hashAlgorithm;
	public OtherHashValue hashValue;

	public OtherHashAlgAndValue() {
	}

	public OtherHashAlgAndValue(AlgorithmIdentifier hashAlgorithm, OtherHashValue hashValue) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashValue = hashValue;
	}

	public void init() {
		hashAlgorithm = null;
		hashValue = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
		throws Asn1Exception, java.io.IOException
	{
		int len = explicit ? matchTag(buf, Asn1Tag.SEQUENCE) : implicitLen;

		// Both fields are cleared first. If decoding fails partway, the object holds the members
		// read so far and null for the rest, never values from an earlier decode.
		init();
		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// universal, constructed, SEQUENCE (16)
		if (!context.matchElemTag((short) 0, (short) 0x20, 16, lenHolder, false)) {
			throw new Asn1MissingRequiredException(buf);
		}
		// matchElemTag was called with false and did not advance, so AlgorithmIdentifier.decode
		// with explicit=true reads the SEQUENCE tag itself. lenHolder.value is passed along but
		// unused in that mode.
		hashAlgorithm = new AlgorithmIdentifier();
		hashAlgorithm.decode(buf, true, lenHolder.value);

		// universal, primitive, OCTET STRING (4)
		if (!context.matchElemTag((short) 0, (short) 0, 4, lenHolder, false)) {
			throw new Asn1MissingRequiredException(buf);
		}
		hashValue = new OtherHashValue();
		// The OCTET STRING follows the same pattern: the universal primitive tag 4 was only
		// checked, and the member reads it again itself.
		hashValue.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = hashValue.encode(buf, true);
		// For example, a 12-byte AlgorithmIdentifier and a 34-byte OCTET STRING (a 32-byte hash
		// plus tag and length) give len 46, and the SEQUENCE header then adds 2 bytes.
		len += hashAlgorithm.encode(buf, true);
		if (explicit) {
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		}
		return len;
	}
}
