/*
 * Builds a CMS SignedData by hand with the ASN.1 classes. The data is hashed once. For each
 * key-certificate pair, the certificate is decoded into its ASN.1 form and a signer id is built
 * from its issuer and serial number. Signed attributes holding the content type, the current time
 * and the hash are then encoded and signed with that key. All signer infos, the certificates and,
 * unless detached, the data go into one SignedData, which is wrapped in a ContentInfo and returned
 * as encoded bytes. keys and certs are paired by index.
 */
package ru.ralvotec.crypto.impl.signer;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.CMSVersion;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.CertificateChoices;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.CertificateSet;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifier;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifiers;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.EncapsulatedContentInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.IssuerAndSerialNumber;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignatureAlgorithmIdentifier;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignatureValue;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignedAttributes;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignedData;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignerIdentifier;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignerInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignerInfos;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax._CryptographicMessageSyntaxValues;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Attribute;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Attribute_values;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Name;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Time;
import ru.ZalteVio.JCP.params.OID;
import ru.ralvotec.crypto.impl.CMStools;

/**
 * Создание CMS-подписи (SignedData) с использованием КриптоПро JCP: хэш данных по ГОСТ Р 34.11-94
 * кладётся в подписываемые атрибуты вместе с типом содержимого и временем подписи, подписываются
 * атрибуты по ГОСТ Р 34.10-2001.
 */
public class ZalteVioJCPCMSSigner
{
	/** ГОСТ Р 34.11-94 */
	private static final String DIGEST_OID = "1.2.643.2.2.9";
	/** ГОСТ Р 34.10-2001 */
	private static final String SIGN_OID = "1.2.643.2.2.19";
	/**
	 * The JCA names that are looked up when the code runs. The OIDs above are what the message
	 * records for these same algorithms.
	 */
	private static final String DIGEST_ALGORITHM = "GOST3411";
	private static final String SIGN_ALGORITHM = "GOST3411withGOST3410EL";

	/**
	 * Подписывает данные: по одному подписанту на каждую пару ключ - сертификат.
	 *
	 * @param data данные для подписи
	 * @param keys закрытые ключи подписантов
	 * @param certs сертификаты подписантов, в том же порядке
	 * @param detached true - отсоединённая подпись (данные не кладутся в сообщение)
	 * @return закодированное сообщение ContentInfo с SignedData
	 */
	public static byte[] createhashCMS(byte[] data, PrivateKey[] keys, Certificate[] certs, boolean detached)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateEncodingException,
			Asn1Exception, IOException
	{
		// Checked first, because the loop reads both arrays with one index.
		if (keys.length != certs.length)
			throw new IllegalArgumentException("Количество ключей не совпадает с количеством сертификатов");

		// One hash serves every signer, since each messageDigest attribute describes the same
		// data. The digest always comes from the provider named by JCP.PROVIDER_NAME.
		byte[] digest = CMStools.digestm(data, DIGEST_ALGORITHM);
		// Shared by the eContentType and by every contentType attribute, so they always name the
		// same type.
		Asn1ObjectIdentifier dataType = new Asn1ObjectIdentifier(_CryptographicMessageSyntaxValues.id_data);

		// With zero keys the loop is skipped, and a SignedData with no signers and no certificates
		// is still produced.
		SignerInfo[] infos = new SignerInfo[keys.length];
		CertificateChoices[] choices = new CertificateChoices[certs.length];
		for (int i = 0; i < keys.length; i++) {
			// A certificate that is not X.509 fails here with ClassCastException.
			X509Certificate cert = (X509Certificate) certs[i];

			ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Certificate asnCert = new ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Certificate();
			// Decoding the certificate's encoding gives the ASN.1 object that the CertificateSet
			// needs. A decoding error surfaces as Asn1Exception.
			asnCert.decode(new Asn1BerDecodeBuffer(cert.getEncoded()));
			choices[i] = new CertificateChoices();
			choices[i].set_certificate(asnCert);

			Name issuer = new Name();
			// The issuer Name is decoded from the certificate's own encoded issuer, not rebuilt
			// from a string form.
			issuer.decode(new Asn1BerDecodeBuffer(cert.getIssuerX500Principal().getEncoded()));
			SignerIdentifier sid = new SignerIdentifier();
			sid.set_issuerAndSerialNumber(
				new IssuerAndSerialNumber(issuer, new CertificateSerialNumber(cert.getSerialNumber())));

			// The signing time is read once per signer, so different signers can carry different
			// times.
			Asn1UTCTime now = new Asn1UTCTime(true);
			now.setTime(new Date());
			SignedAttributes attrs = new SignedAttributes(new Attribute[] {
				new Attribute(_CryptographicMessageSyntaxValues.id_contentType,
					new Attribute_values(new Asn1Type[] {dataType})),
				new Attribute(_CryptographicMessageSyntaxValues.id_signingTime,
					new Attribute_values(new Asn1Type[] {new Time(Time._UTCTIME, now)})),
				new Attribute(_CryptographicMessageSyntaxValues.id_messageDigest,
					new Attribute_values(new Asn1Type[] {new Asn1OctetString(digest)}))
			});

			// подписываются DER-закодированные атрибуты с тегом SET
			Asn1BerEncodeBuffer attrsBuf = new Asn1BerEncodeBuffer();
			attrs.encode(attrsBuf);
			// No provider is named, so the first installed provider that offers
			// GOST3411withGOST3410EL is used. The digest, by contrast, always asks the JCP
			// provider.
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(keys[i]);
			// The signature covers only the encoded attributes. The data enters it only through
			// the hash stored inside them.
			signature.update(attrsBuf.getMsgCopy());

			// Version v1 goes with an issuer-and-serial signer id, as in RFC 5652. The final null
			// leaves the unsigned attributes out.
			infos[i] = new SignerInfo(new CMSVersion(CMSVersion.v1), sid,
				new DigestAlgorithmIdentifier(new OID(DIGEST_OID).value), attrs,
				new SignatureAlgorithmIdentifier(new OID(SIGN_OID).value),
				new SignatureValue(signature.sign()), null);
		}

		// Only one digest algorithm is listed, because every signer uses GOST3411. The null skips
		// the CRL field. Certificates appear in the same order as the signers. When detached is
		// true, eContent is absent and a verifier must be given the data separately.
		SignedData signedData = new SignedData(new CMSVersion(CMSVersion.v1),
			new DigestAlgorithmIdentifiers(new DigestAlgorithmIdentifier[] {
				new DigestAlgorithmIdentifier(new OID(DIGEST_OID).value)}),
			new EncapsulatedContentInfo(dataType, detached ? null : new Asn1OctetString(data)),
			new CertificateSet(choices), null, new SignerInfos(infos));

		Asn1BerEncodeBuffer buf = new Asn1BerEncodeBuffer();
		// The outer ContentInfo marks the content as signedData.
		new ContentInfo(new Asn1ObjectIdentifier(_CryptographicMessageSyntaxValues.id_signedData), signedData).encode(buf);
		return buf.getMsgCopy();
	}
}
