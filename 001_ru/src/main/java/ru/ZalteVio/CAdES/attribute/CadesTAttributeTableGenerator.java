package ru.ZalteVio.CAdES.attribute;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.evidence.EvidenceBase;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.timestamp2.TimestampVerifier;
import ru.ZalteVio.JCP.tools.JCPLogger;

/*
 Генератор таблицы неподписываемых атрибутов CAdES-T:
 атрибут signature-timestamp (id-aa-signatureTimeStampToken).
 */
public class CadesTAttributeTableGenerator extends EvidenceBase implements CMSAttributeTableGenerator {
	/**
	 * Все сертификаты, полученные в параметрах конструктора.
	 */
	protected final Collection sourceCertificates = new ArrayList();
	/**
	 * Штамп от TSP-сервиса по значению подписи (signature-timestamp).
	 */
	protected TimestampVerifier signatureTimestamper = null;
	/**
	 * Штамп от TSP-сервиса для атрибута CAdES-C-timestamp.
	 */
	protected TimestampVerifier cadesCTimestamper = null;
	/**
	 * Адрес штампующего сервера.
	 */
	protected String tsaUrl = "http://timestamp.example:80/tsp/";
	
	/**
	 * Конструктор.
	 * @param provider
	 * @param digestAlgorithm
	 * @param tsaUrl адрес штампующего сервиса.
	 * @param additionalCerts цепочка сертификатов штампа.
	 */
	public CadesTAttributeTableGenerator(String provider, String digestAlgorithm, String tsaUrl, Collection additionalCerts) {
        // additionalCerts must not be null, because addAll below throws NullPointerException on a
        // null collection.
        super(provider, digestAlgorithm, null, null, additionalCerts);
		
		JCPLogger.subTrace("Initializing of CAdES-T attribute table generator.");
		
		this.tsaUrl = tsaUrl;
		sourceCertificates.addAll(additionalCerts);
		// Both verifiers take the CAdES-C type, but TimestampVerifier ignores that argument, so it
		// has no effect.
		signatureTimestamper = new TimestampVerifier(this.provider, this.digestAlgorithm, tsaUrl, CAdESType.TSA_CADESC_TIME_STAMP, this.additionalCerts);
		cadesCTimestamper = new TimestampVerifier(this.provider, this.digestAlgorithm, tsaUrl, CAdESType.TSA_CADESC_TIME_STAMP, this.additionalCerts);
	}

	/**
	 * Создание атрибута неподписываемый signature timestamp id-aa-signatureTimeStampToken.
	 * Проверка полученного штампа - внутри вызываемого метода.
	 * @param signatureTimestamp значение подписи (signature).
	 * @return unsigned-атрибут signature-timestamp.
	 * @throws CAdESException если штамп не получен.
	 */
	private Attribute createSignatureTimestamp(byte[] signatureTimestamp) throws CAdESException {
		Attribute unsignedAttribute;
		byte rawToken[];
		
		JCPLogger.subTrace("Create signature-timestamp...");
		
		// расчитывается хэш
		try {
			// A null attribute array means only the signature value is hashed.
			rawToken = signatureTimestamper.computeDigest(signatureTimestamp, null);
			// The digest is sent to the TSA, and the returned token is verified before the
			// attribute is built.
			signatureTimestamper.acceptToken(rawToken);
		}
		// алгоритм хэширования не найден
		catch(NoSuchAlgorithmException error) {
			throw new CAdESException(error, CAdESException.ecInternal);
		}

		// провайдер не найден
		catch(NoSuchProviderException error) {
			throw new CAdESException(error, CAdESException.ecInternal);
		}
		
		// The attribute value is a one-element SET holding the token's ContentInfo.
		unsignedAttribute = new Attribute(
			PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
			new DERSet(signatureTimestamper.getTimeStampToken().toCMSSignedData().getContentInfo())
		);

		JCPLogger.subTrace(
			"Created unsigned attribute signature-timestamp: " + unsignedAttribute.getAttrType().getId()
		);

		return unsignedAttribute;
	}

	/**
	 * Создание атрибута неподписываемый CAdES-C-timestamp id-aa-ets-escTimeStamp.
	 * Проверка полученного штампа - внутри вызываемого метода.
	 * @param sigTsHash данные, с которых начинается вычисление хэша.
	 * @param attrs атрибуты, добавляемые к хэшу.
	 * @return unsigned-атрибут CAdES-C-timestamp.
	 * @throws CAdESException если штамп не получен.
	 */
	protected final Attribute createCadesCTimestamp(byte[] sigTsHash, Attribute[] attrs) throws CAdESException {
		Attribute unsignedAttribute;
		byte rawToken[];

		JCPLogger.subTrace("Create cades-C-timestamp...");
		
		// расчитывается хэш
		try {
			// The hash covers sigTsHash followed by each attribute's type and values, in array
			// order.
			rawToken = cadesCTimestamper.computeDigest(sigTsHash, attrs);
			cadesCTimestamper.acceptToken(rawToken);
		}

		// алгоритм хэширования не найден
		catch(NoSuchAlgorithmException error) {
			throw new CAdESException(error, CAdESException.ecInternal);
		}

		// провайдер не найден
		catch(NoSuchProviderException error) {
			throw new CAdESException(error, CAdESException.ecInternal);
		}

		unsignedAttribute = new Attribute(
			PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
			new DERSet(cadesCTimestamper.getTimeStampToken().toCMSSignedData().getContentInfo())
		);

		JCPLogger.subTrace(
			"Created unsigned attribute CAdES-C-timestamp: " + unsignedAttribute.getAttrType().getId()
		);

		return unsignedAttribute;
	}

	/**
	 * Формирует CAdES-T атрибут (signature timestamp).
	 * @param parameters параметры генерации, содержащие зашифрованный дайджест (encryptedDigest).
	 * @return коллекция созданных CAdES-T-атрибутов.
	 */
	@Override
	public AttributeTable getAttributes(Map parameters)
		throws CMSAttributeTableGenerationException {

		JCPLogger.subTrace("Create CAdES-T attribute table.");

		// Only CAdESException is translated; runtime errors pass to the caller unchanged.
		try {
			// в параметрах содержится ключ encryptedDigest, значение которого -
			// байты зашифрованного дайджеста (signature)

			if(parameters != null && !parameters.isEmpty()) {

				JCPLogger.subTrace("Processing of signature-timestamp.");

				// по шифрованному хэшу создается signature-timestamp
				byte[] signature = (byte[])parameters.get("encryptedDigest");

				// A missing encryptedDigest key gives a null signature, which leads to a
				// NullPointerException when the digest is computed.
				Attribute[] attrArray = new Attribute[] {
						createSignatureTimestamp(signature)
					};

				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(attrArray[0]);
				return new AttributeTable(v);
			} // end_процессинг_signature-timestamp
		}

		catch(CAdESException e) {
			// пробросить наверх с тем же сообщением
			throw new CMSAttributeTableGenerationException(e.getMessage(), e);
		}

		// A null or empty parameter map yields an empty table, so no timestamp is requested.
		return new AttributeTable(new Hashtable());
	} // end_метода_getAttributes
}
