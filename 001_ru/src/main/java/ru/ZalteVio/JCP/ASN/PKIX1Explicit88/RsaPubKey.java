/*
 * Decodes and encodes a SEQUENCE of two required INTEGERs, modulus then public exponent, and holds
 * them in public fields.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class RsaPubKey extends Asn1Type {
	public RsaModulus modulus;
	public com.objsys.asn1j.runtime.Asn1Integer pubexp;

	public RsaPubKey() {
	}
	public RsaPubKey(RsaModulus rsaModulus, com.objsys.asn1j.runtime.Asn1Integer pubExp) {
		modulus = rsaModulus;
		pubexp = pubExp;
	}
	public RsaPubKey(long value1, long value2) {
		modulus = new RsaModulus(value1);
		pubexp = new com.objsys.asn1j.runtime.Asn1Integer(value2);
	}

	/**
	 * Called at the start of decode so a failed decode leaves nulls rather than values from an
	 * earlier one.
	 */
	public void init() {
		modulus = null;
		pubexp = null;
	}

	public void decode(com.objsys.asn1j.runtime.Asn1BerDecodeBuffer buf, boolean explicit, int len) throws com.objsys.asn1j.runtime.Asn1Exception, java.io.IOException {
		int seqLen;
		com.objsys.asn1j.runtime.Asn1BerDecodeContext seqContext;
		com.objsys.asn1j.runtime.Asn1Tag stag;
		com.objsys.asn1j.runtime.IntHolder stagLen;

		// With explicit false, the caller has already read the SEQUENCE header and passes its
		// content length in len.
		if (explicit)
			seqLen = matchTag(buf, com.objsys.asn1j.runtime.Asn1Tag.SEQUENCE);
		else
			seqLen = len;
		init();

		seqContext = new com.objsys.asn1j.runtime.Asn1BerDecodeContext(buf, seqLen);
		stagLen = new com.objsys.asn1j.runtime.IntHolder();
		// universal primitive INTEGER
		if (seqContext.matchElemTag((short) 0, (short) 0, 2, stagLen, false)) {
			modulus = new RsaModulus();
			modulus.decode(buf, true, stagLen.value);
		} else
			throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buf);

		stagLen = new com.objsys.asn1j.runtime.IntHolder();
		if (seqContext.matchElemTag((short) 0, (short) 0, 2, stagLen, false)) {
			pubexp = new com.objsys.asn1j.runtime.Asn1Integer();
			pubexp.decode(buf, true, stagLen.value);
		} else
			throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buf);
		// Only an extra INTEGER after the two fields is rejected as out of order; other trailing
		// tags are not checked here.
		if (!seqContext.expired()) {
			stag = buf.peekTag();
			if (stag.equals((short) 0, (short) 0, 2))
				throw new com.objsys.asn1j.runtime.Asn1SeqOrderException();

		}
	}

	public int encode(com.objsys.asn1j.runtime.Asn1BerEncodeBuffer b, boolean explicit) throws com.objsys.asn1j.runtime.Asn1Exception {
		int seqLen = 0;

		// Fields are written in reverse because the encode buffer fills from the end, so modulus
		// lands first. Both fields must be non-null.
		seqLen += pubexp.encode(b, true);

		seqLen += modulus.encode(b, true);

		if (explicit)
			seqLen += b.encodeTagAndLength(com.objsys.asn1j.runtime.Asn1Tag.SEQUENCE, seqLen);

		return seqLen;

	}

}
