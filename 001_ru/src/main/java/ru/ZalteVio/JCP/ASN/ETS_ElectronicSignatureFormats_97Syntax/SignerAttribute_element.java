package ru.ZalteVio.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

/**
 * A CHOICE with explicit context tags: [0] wraps ClaimedAttributes and [1] wraps
 * CertifiedAttributes. Both outer tags are context-specific (class 128) and constructed (form 32).
 */
public class SignerAttribute_element extends Asn1Choice {
	/* Constants for element identifiers */
	public static final byte _CLAIMEDATTRIBUTES		= 1;
	public static final byte _CERTIFIEDATTRIBUTES	= 2;

	/**
	 * Null Constructor
	 */
	public SignerAttribute_element() {}


	/**
	 * Constructs from the given initial element
	 * 
	 * @param id The identifier of the element to set.
	 * @param value The value to initialize to element 
     */
	public SignerAttribute_element(byte id, Asn1Type value) {
		setElement(id, value);
	}


	/**
	 * Returns the name of the current element
	 * 
	 * @return The current element name or "UNDEFINED".
	 */
	public String getElemName() {
		switch (choiceID) {
		case _CLAIMEDATTRIBUTES:
			return "claimedAttributes";
		case _CERTIFIEDATTRIBUTES:
			return "certifiedAttributes";
		default:
			return "UNDEFINED";
		}
	}

	public void set_claimedAttributes(ClaimedAttributes value) {
		setElement(_CLAIMEDATTRIBUTES, value);
	}

	public void set_certifiedAttributes(CertifiedAttributes value) {
		setElement(_CERTIFIEDATTRIBUTES, value);
	}

	public void decode(Asn1BerDecodeBuffer reverseDecBuf, boolean explicitTag, int implicitLen)
			throws Asn1Exception, IOException {
		Asn1Tag lastDecTag = new Asn1Tag();
		int lastDecLen;

		reverseDecBuf.mark(8);
		lastDecLen = reverseDecBuf.decodeTagAndLength(lastDecTag);
		// The buffer is not reset here. The [0] or [1] tag is consumed at this point, and the
		// inner type then reads its own tag inside it, with lastDecLen as the wrapped length.
		if (lastDecTag.equals((short) 128, (short) 32, 0)) {
			setElement(_CLAIMEDATTRIBUTES, new ClaimedAttributes());
			element.decode(reverseDecBuf, true, lastDecLen);
		}
		else if (lastDecTag.equals((short) 128, (short) 32, 1)) {
			setElement(_CERTIFIEDATTRIBUTES, new CertifiedAttributes());
			element.decode(reverseDecBuf, true, lastDecLen);
		}
		else {
			throw new Asn1InvalidChoiceOptionException(reverseDecBuf, lastDecTag);
		}
	}


	/**
	 *	BER encodes SignerAttribute_element
	 *
	 * @param reverseEncBuf Encode buffer to hold result
	 * @param explicitTag Defined for Asn1Type interface (n/a)
	 * @return The number of bytes encoded
	 */
	public int encode(Asn1BerEncodeBuffer reverseEncBuf, boolean explicitTag) throws Asn1Exception {
		int lastEncLen;

		switch (choiceID) {
		case 1:
			// The buffer fills in reverse, so the inner value is written first and its byte count
			// becomes the length of the wrapping tag. For example, 10 inner bytes plus 1 tag byte
			// and 1 length byte returns 12.
			lastEncLen = ((ClaimedAttributes) getElement()).encode(reverseEncBuf, true);
			lastEncLen = lastEncLen + reverseEncBuf.encodeTagAndLength((short) 128, (short) 32, 0, lastEncLen);
			break;
		case 2:
			lastEncLen = ((CertifiedAttributes) getElement()).encode(reverseEncBuf, true);
			lastEncLen = lastEncLen + reverseEncBuf.encodeTagAndLength((short) 128, (short) 32, 1, lastEncLen);
			break;
		// Any choiceID other than 1 or 2 throws.
		default:
			throw new Asn1InvalidChoiceOptionException();
		}
		return lastEncLen;
	}
}
