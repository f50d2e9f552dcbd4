package ru.ZalteVio.CAdES.timestamp2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collection;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.online.TimestampClient;
import ru.ZalteVio.CAdES.signature.TimeStampChecker;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс для получения и проверки штампов времени (timestamp).
 */
public final class TimestampVerifier extends TimestampBase {
    private TimeStampToken timeStampToken = null;
    private TimestampClient processor = null;

    /**
     * Создание экземпляра класса.
     * @param provider название провайдера.
     * @param digestAlgorithm название алгоритма хэширования.
     * @param tsaUrl адрес TSP-сервиса.
     * @param type тип штампа (не используется).
     * @param additionalCerts дополнительные сертификаты, которые будут добавлены в цепочку сертификатов.
     */
    public TimestampVerifier(String provider, String digestAlgorithm, String tsaUrl, Integer type, Collection additionalCerts) {
        super(provider, digestAlgorithm, additionalCerts, tsaUrl);
        // One client per verifier, bound to the URL fixed at construction; the type argument is
        // ignored.
        processor = new TimestampClient(tsaUrl);
    }

    /**
     * Получение результирующего токена (см. {@link TimeStampToken}).
     * @return результирующий токен (см. {@link TimeStampToken}).
     */
    public final TimeStampToken getTimeStampToken() {
        return timeStampToken;
    }

    /**
     * Получение штампа времени (см. {@link TimeStampToken}) по заданному дайджесту и его проверка.
     * @param tokenBytes дайджест, по которому заказывается штамп времени.
     * @throws CAdESException
     */
    public final void acceptToken(byte tokenBytes[])
        throws CAdESException {

        // Two nested subEnter calls are matched by the two subExit calls at the end; an exception
        // skips both exits.
        JCPLogger.subEnter();
        // The token is stored before verification, so if verify throws, getTimeStampToken still
        // returns the unverified token.
        timeStampToken = parseToken(tokenBytes);

        JCPLogger.subTrace("Token's (timestamp) generation time: " + timeStampToken.getTimeStampInfo().getGenTime());

        JCPLogger.subEnter();

        byte encodedToken[];

        try {
            // The checker works on the DER encoding of the whole CMS structure, not on the token
            // object.
            encodedToken = timeStampToken.toCMSSignedData().getEncoded();
        }
        catch(IOException e) {
            // Encoding failure is reported as an internal error, the same code used for parse
            // failures.
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        JCPLogger.subTrace("Verify signature of the cades-C-timestamp.");

        // отправляем токен на проверку в соответствии с требованиями CAdES.
        TimeStampChecker timestampChecker = new TimeStampChecker(
                encodedToken,
                null,
                CAdESType.TSA_CADESC_TIME_STAMP
        );

        // Verification failure propagates as CAdESException; there is no return value to check.
        timestampChecker.verify(
            additionalCerts, // дополнительные сертификаты
            null,
            timeStampToken,  // токен (содержит информацию о сигнере)
            null,
            null
        );

        JCPLogger.subExit();
        JCPLogger.subExit();
    }

    /**
     * Получение штампа времени от TSP-сервиса по заданному дайджесту
     * (см. {@link TimeStampToken}).
     * @param tokenBytes дайджест, по которому заказывается штамп времени.
     * @throws CAdESException 
     */
    private TimeStampToken parseToken(byte tokenBytes[])
        throws CAdESException {

        // получаем токен через TSA-клиента
        byte rawToken[] = processor.getTimestampToken(tokenBytes, provider, digestAlgorithm);

        // Any parse failure, including a malformed or non-timestamp CMS, becomes an internal
        // CAdESException with the cause attached.
        try {
            // преобразуем токен в формат TimestampToken
            final CMSSignedData sd = new CMSSignedData(rawToken);
            return new TimeStampToken(sd);
        }
		catch(Exception e){
			throw new CAdESException(e, CAdESException.ecInternal);
		}
    }

    /**
     * Вычисление дайджеста, по которому заказывается штамп времени (см. {@link TimeStampToken}).
     * @param signatureTimestamp значение зашифрованного дайджеста сообщения (signature).
     * @param unsignedAttributes полная коллекция неподписываемых атрибутов.
     * @return данные для отправки на TSP-сервис для получения штампа времени.
     * @throws NoSuchAlgorithmException если алгоритм, указанный в конструкторе класса, не зарегистрирован в списке алгоритмов.
     * @throws NoSuchProviderException если провайдер, указанный в конструкторе класса, не зарегистрирован в списке провайдеров.
     */
    public final byte[] computeDigest(byte[] signatureTimestamp, Attribute[] unsignedAttributes)
        throws NoSuchAlgorithmException, NoSuchProviderException {

		// Always uses the current encoding rule (isRdn false), never the full-attribute one.
		return computeAttributeDigest(provider,
				digestAlgorithm, signatureTimestamp, unsignedAttributes, false);
    }
	
	/**
	 * Hashes the signature bytes and then each attribute in array order, so reordering attributes
	 * changes the result; a null array yields the hash of the signature alone.
	 */
	public static byte[] computeAttributeDigest(String provider,
			String digestAlgorithm, byte[] signatureTimestamp,
			Attribute[] unsignedAttributes, boolean isRdn)
			throws NoSuchAlgorithmException, NoSuchProviderException {
        MessageDigest digest =
            MessageDigest.getInstance(digestAlgorithm, Utility.findDigestProvider(provider,digestAlgorithm));
        // A null signatureTimestamp throws NullPointerException here.
        digest.update(signatureTimestamp, 0, signatureTimestamp.length);
        if(isRdn){
			JCPLogger.subTrace("Try to get a digest by use of old standard (full attribute).");
		} else {
			JCPLogger.subTrace("Try to get a digest by use of current standard (attribute without following SEQUENCE).");
		}
        // если существуют неподписываемые атрибуты
        if(unsignedAttributes != null) {
            // для каждого атрибута
            for(Attribute attr : unsignedAttributes) {
                // закодировать очередной атрибут в виде DER-блоба
                // и присоединить к существующим в дайджесте
				if(isRdn){
					// isRdn true hashes each attribute as a full DER SEQUENCE, including its outer
					// tag and length.
					digest.update(attr.getDEREncoded(), 0, attr.getDEREncoded().length);
				}
				else{
					// isRdn false hashes the type OID and the value SET separately, leaving out
					// the enclosing SEQUENCE header, so both modes give different digests for the
					// same input.
					digest.update(attr.getAttrType().getDEREncoded(), 0, attr.getAttrType().getDEREncoded().length);
					digest.update(attr.getAttrValues().getDEREncoded(), 0, attr.getAttrValues().getDEREncoded().length);
				}
            } // end_for_каждого_неподписываемого_атрибута
        } // end_если
		
		
        // The digest length depends only on the chosen algorithm, not on how many attributes were
        // hashed.
        return digest.digest();
	}
}
