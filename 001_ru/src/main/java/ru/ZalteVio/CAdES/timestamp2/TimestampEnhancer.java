package ru.ZalteVio.CAdES.timestamp2;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.evidence.attribute.TimestampAttributeBuilder;
import ru.ZalteVio.CAdES.certchain.CertChainValidator;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс для обогащения штампов времени (timestamp).
 */
public final class TimestampEnhancer extends TimestampBase {
    private TimeStampToken timeStampToken = null;

    /**
     * Создание экземпляра класса.
     * @param provider название провайдера.
     * @param digestAlgorithm название алгоритма хэширования.
     * @param timestampToken обогащаемый токен.
     * @param tsaUrl адрес TSP-сервиса.
     * @param additionalCerts дополнительные сертификаты, которые будут добавлены в цепочку сертификатов.
     */
    public TimestampEnhancer(String provider, String digestAlgorithm,
        TimeStampToken timestampToken, String tsaUrl, Collection additionalCerts) {

        super(provider, digestAlgorithm, additionalCerts, tsaUrl);
        timeStampToken = timestampToken;
    }

    /**
     * Обогащение заданного токена (см. {@link TimeStampToken}): каждому его подписчику
     * добавляется штамп времени на подпись, сертификаты и CRL из токена удаляются.
     * @throws CAdESException 
     */
    public final void enhance()
        throws CAdESException {

        // subEnter at the start is matched by subExit at the end of a successful call.
        JCPLogger.subEnter();
        JCPLogger.subTrace("Enhance a timestamp token.");

        try {
            // получаем CMS-подпись токена
            CMSSignedData sd = timeStampToken.toCMSSignedData();

            // получаем коллекцию сигнеров/подписчиков
            SignerInformationStore signers = sd.getSignerInfos();
            
            // сертификаты и CRL, содержащиеся в подписи
            CertStore certs = sd.getCertificatesAndCRLs("Collection", "BC");

            Collection<SignerInformation> signersCollection = signers.getSigners();
            Iterator it = signersCollection.iterator();
            ArrayList<SignerInformation> signersCollectionWithTimestamp = new ArrayList<SignerInformation>();

            while(it.hasNext()) {
                // текущая подпись
                SignerInformation signer = (SignerInformation)it.next();

                JCPLogger.subTrace("Enhance a timestamp token signer...");

                // Copied into a new list so that merging additional certificates does not change
                // the token's own certificate store.
                Collection signerCerts = new ArrayList(certs.getCertificates(signer.getSID()));

                if(additionalCerts != null) { // надо присоединить к сертификатам текущего подписчика
                    // Only certificates not already present are added; the token's certificates
                    // come first.
                    signerCerts = Utility.addMissingElements(additionalCerts, signerCerts);
                } // end_если

                SignatureOptions sigOpt = new SignatureOptions(provider, signer, signerCerts);
                // идентификатор сертификата подписчика
                OtherCertID otherCertID = sigOpt.getOtherCertID();

                // сформировать перечень всех сертификатов для текущего подписчика
                CertChainValidator validator = new CertChainValidator(provider);
                // The chain is built from the issuer and serial of the signer certificate
                // identifier; if no chain is found this throws, and the whole enhancement aborts.
                validator.loadChain(otherCertID.getIssuerSerial(), signerCerts, true);
                Collection certChain = validator.getChain();

                // подготовка CAdES-T аттрибута
                TimestampAttributeBuilder attrB =
                    new TimestampAttributeBuilder(provider, signer.getDigestAlgOID(), tsaUrl,
                    certChain, CAdESType.TSA_SIGNATURE_TIME_STAMP, null);

                // уже имеющиеся в подписи неподписываемые атрибуты
                Map<String, Object> srcUnsignedAttributes = (Map<String, Object>)signer.getUnsignedAttributes();

                JCPLogger.subTrace("Enhancement of timestamp and replacement of it's signers.");
                // заменить неподписываемые атрибуты очередного сигнера/подписчика
                SignerInformation newSigner =
                    SignerInformation.replaceUnsignedAttributes(signer, attrB.getAttributes(srcUnsignedAttributes));
                // добавить очередного обогащенного сигнера/подписчика в коллекцию
                signersCollectionWithTimestamp.add(newSigner);

            } // end_для_каждого_в_signers

            // пустое хранилище сертификатов и CRL
            CertStore ownStore = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(new ArrayList()), "BC");


            // Certificates and CRLs are removed from the token before the signers are replaced, so
            // the result carries none, even when additionalCerts were supplied.
            CMSSignedData newSignedData = CMSSignedData.replaceCertificatesAndCRLs(sd, ownStore);

            // сформировать новое хранилище подписчиков
            SignerInformationStore sis = new SignerInformationStore(signersCollectionWithTimestamp);

            JCPLogger.subTrace("Update enhanced timestamp token.");
            // заменить подписчиков
            newSignedData = CMSSignedData.replaceSigners(newSignedData, sis);

            // формируем чистый контент токена
            timeStampToken = new TimeStampToken(newSignedData.getContentInfo());
        } // end_try

        catch(Exception e) {
            // CAdESException passes through unchanged; all other exceptions are wrapped as
            // internal errors.
            if(e instanceof CAdESException)
                throw (CAdESException) e;

            else
                throw new CAdESException(e, CAdESException.ecInternal);

        } // end_перехват_общего_типа_исключений

        // Not reached on an exception, so the token field then keeps its old value.
        JCPLogger.subExit();
    } // end_метод_обогащения_токена

    /**
     * Получение результирующего токена (см. {@link TimeStampToken}).
     * @return обогащенный токен (см. {@link TimeStampToken}).
     */
    public final TimeStampToken getTimeStampToken() {
        return timeStampToken;
    }
}
