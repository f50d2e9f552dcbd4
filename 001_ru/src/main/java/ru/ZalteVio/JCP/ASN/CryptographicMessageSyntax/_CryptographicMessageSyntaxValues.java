package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.ATTRIBUTE_CLASS;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Time;

/**
 * Object identifiers of the CMS module (RFC 3852) and its signed attributes.
 */
public class _CryptographicMessageSyntaxValues {

	//1.2.840.113549.1.7.1
	public static final int[] id_data = {1, 2, 840, 113549, 1, 7, 1};

	//1.2.840.113549.1.7.2
	public static final int[] id_signedData = {1, 2, 840, 113549, 1, 7, 2};

	//1.2.840.113549.1.9.3
	public static final int[] id_contentType = {1, 2, 840, 113549, 1, 9, 3};

	//1.2.840.113549.1.9.4
	public static final int[] id_messageDigest = {1, 2, 840, 113549, 1, 9, 4};

	//1.2.840.113549.1.9.5
	public static final int[] id_signingTime = {1, 2, 840, 113549, 1, 9, 5};

	//contentType ATTRIBUTE ::= { WITH SYNTAX ContentType ID id-contentType }
	public static final ATTRIBUTE_CLASS contentType = new ATTRIBUTE_CLASS(
		new Asn1ObjectIdentifier(id_contentType), new Asn1ObjectIdentifier());

	//messageDigest ATTRIBUTE ::= { WITH SYNTAX MessageDigest ID id-messageDigest }
	public static final ATTRIBUTE_CLASS messageDigest = new ATTRIBUTE_CLASS(
		new Asn1ObjectIdentifier(id_messageDigest), new Asn1OctetString());

	//signingTime ATTRIBUTE ::= { WITH SYNTAX SigningTime ID id-signingTime }
	public static final ATTRIBUTE_CLASS signingTime = new ATTRIBUTE_CLASS(
		new Asn1ObjectIdentifier(id_signingTime), new Time());
}
