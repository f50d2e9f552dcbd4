/*
 * Identifies a certificate by its issuer name and serial number, both of them required. decode
 * checks the SEQUENCE tag of the Name and then the INTEGER tag of the serial number, and throws
 * Asn1MissingRequiredException when either is absent or they come in the other order. encode
 * writes them in reverse so that the issuer comes first in the output.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Name;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }.
 */
public class IssuerAndSerialNumber extends Asn1Type {

	public Name issuer;
	public CertificateSerialNumber serialNumber;

	public IssuerAndSerialNumber() {}

	public IssuerAndSerialNumber(Name issuer, CertificateSerialNumber serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public void init() {
		issuer = null;
		serialNumber = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int len)
		throws Asn1Exception, IOException
	{
		if (explicit)
			len = matchTag(buf, Asn1Tag.SEQUENCE);
		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, len);
		IntHolder lenHolder = new IntHolder();

		// Only the tag is checked here; the Name decode reads the tag again together with its
		// length.
		if (!context.matchElemTag((short) 0, (short) 32, 16, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		issuer = new Name();
		issuer.decode(buf, true, lenHolder.value);

		// Tag 2 is the universal INTEGER, matched in primitive form only.
		if (!context.matchElemTag((short) 0, (short) 0, 2, lenHolder, false))
			throw new Asn1MissingRequiredException(buf);
		serialNumber = new CertificateSerialNumber();
		serialNumber.decode(buf, true, lenHolder.value);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean explicit) throws Asn1Exception {
		// written last-first
		int len = serialNumber.encode(buf, true);
		len += issuer.encode(buf, true);
		if (explicit)
			len += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, len);
		return len;
	}
}
