/*
 * Reads the signature-timestamp and CAdES-C-timestamp tokens from a signer's unsigned attributes,
 * sorts each list by generation time, and searches the lists for the first pair that verifies. The
 * constructor parses and sorts both lists, and findValidTimeStamps must be called next; until it
 * succeeds, the two getters return null. For each candidate, the token's message imprint is
 * compared with a digest recomputed from the signer's signature (and, for CAdES-C, from three
 * unsigned attributes), trying a new hashing rule and then an old one. The token is then passed to
 * TimeStampChecker with the supplied certificates and CRLs. A signature-timestamp is only checked
 * against a CAdES-C-timestamp that has already passed.
 */
package ru.ZalteVio.CAdES.timestamp;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;
import ru.ZalteVio.CAdES.signature.TimeStampChecker;
import ru.ZalteVio.CAdES.timestamp2.TimestampVerifier;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс предназначен для проверки штампов времени подписи
 * (signature-timestamp и CAdES-C-timestamp).
 */

public final class TimeStampVerifier {

    /**
     * Passed unchanged to computeAttributeDigest for both timestamp types.
     */
    private String signerId = null;

    /**
     * Source of the unsigned attributes that hold the tokens, and of the signature bytes that are
     * hashed into each imprint.
     */
    private SignerInformation signerInfo = null;

    // signature-timestamp
    private TimeStampToken signatureTimeStamp = null;

    // CAdES-C-timestamp
    private TimeStampToken cadesCTimeStamp = null;

    // Коллекция, которая хранит все штампы времени
    // signature-timestamp, которые нужно проверить.
    private Collection signatureTimeStamps = new ArrayList();

    // Коллекция всех штампов времени CAdES-C-timestamp.
    private Collection escTimeStamps = new ArrayList();

    // Опции подписи
    private SignatureOptions options = null;

    // Компаратор штампов времени по времени их создания.
    private static final Comparator timeComparator = new TimeStampComparator();

    // Конструктор для класса.
    public TimeStampVerifier(String signerId, SignerInformation signerInfo, SignatureOptions options)
            throws CAdESException {
        JCPLogger.subEnter();

        this.signerId = signerId;

        // Must be assigned before the readTimeStamps calls below, because they read the unsigned
        // attributes from this field.
        this.signerInfo = signerInfo;

        this.options = options;

        // Читаем signature-timestamp
        signatureTimeStamps = readTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

        // Читаем CAdES-C-timestamp
        escTimeStamps = readTimeStamps(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);

        // Сортируем signature-timestamp.
        Collections.sort((ArrayList) signatureTimeStamps, timeComparator);

        // Сортируем CAdES-C-timestamp.
        Collections.sort((ArrayList) escTimeStamps, timeComparator);

        JCPLogger.subExit();
    }

    // Читает штампы времени из неподписанных атрибутов с заданным OID.
    private Collection readTimeStamps(ASN1ObjectIdentifier oid) throws CAdESException {

        // Подсчитываем количество штампов времени.
        int countNum = AttributeUtil.countAttributes(
                signerInfo.getUnsignedAttributes(),
                oid);
        // Stays empty when no attribute has this OID, and the search loops then have nothing to
        // iterate.
        Collection tst = new ArrayList();

        JCPLogger.subTrace(
                "Attributes with OID " +
                        oid.getId() +
                        " found: " + countNum);

        // Перебираем все найденные атрибуты.
        for (int i = 0; i < countNum; i++) {

            // Получаем i-ый атрибут с заданным OID.
            ASN1Sequence newRawAttr = AttributeUtil.getAttributeSequence(
                    signerInfo.getUnsignedAttributes(),
                    oid,
                    i);

            // Each attribute sequence is re-encoded and parsed as CMS signed data, which is the
            // form a TimeStampToken is built from.
            try {

                // Формируем подписанные данные штампа на основании
                // данных из ASN1Sequence.
                CMSSignedData signatureTimeStampToken = new CMSSignedData(newRawAttr.getEncoded());

                // Создаем штамп времени на основе подписанных данных.
                TimeStampToken signatureTimeStamp =
                        new TimeStampToken(signatureTimeStampToken);

                // Tokens are added in attribute order; the constructor sorts them afterwards.
                tst.add(signatureTimeStamp);
            } catch (Exception e) {
                // A parse failure in any one attribute aborts the whole read, and with it the
                // constructor, as ecTimestampInvalid.
                throw new CAdESException(e, CAdESException.ecTimestampInvalid);
            }
        }

        // Возвращаем результат
        return tst;
    }

    /**
     * Null until findValidTimeStamps succeeds. After that, it holds the first signature-timestamp
     * in generation order that passed together with the chosen CAdES-C-timestamp.
     */
    public final TimeStampToken getSignatureTimeStamp() {
        return signatureTimeStamp;
    }

    /**
     * Null until findValidTimeStamps succeeds. After that, it holds the CAdES-C-timestamp that the
     * chosen signature-timestamp was verified against.
     */
    public final TimeStampToken getCadesCTimeStamp() {
        return cadesCTimeStamp;
    }

    // Перебирает CAdES-C-timestamp и signature-timestamp, осуществляя
    // их проверку, и запоминает первую корректную пару. Если такой
    // пары нет, бросает исключение.
    public final void findValidTimeStamps(Collection tmpCerts, Collection tmpCRLs)
            throws CAdESException {
        JCPLogger.subEnter();
        JCPLogger.subEnter();

        // Holds the CAdES-C-timestamp under test. It is copied to the field only when a pair is
        // found with it.
        TimeStampToken curCtimeStamp = null;

        // Reset to false for each CAdES-C candidate before its check.
        boolean isCCheckedSuccessfully = false;

        // Set once a signature-timestamp passes, which ends both loops.
        boolean isSignatureTimeStampCheckedSuccessfully = false;

        JCPLogger.subTrace("%%% Start search of valid timestamps... %%%");

        // A working copy of the sorted signature-timestamps, so failed candidates can be dropped
        // without changing the field. The sort order is kept.
        Collection suitableSignatureTimeStamps = new ArrayList();
        suitableSignatureTimeStamps.addAll(signatureTimeStamps);

        // Цикл по всем CAdES-C-timestamp.
        for (Iterator it = escTimeStamps.iterator();
             it.hasNext() && !isSignatureTimeStampCheckedSuccessfully; ) {

            // Выбираем текущий CAdES-C-timestamp.
            curCtimeStamp = (TimeStampToken) it.next();

            // Изначально CAdES-C-timestamp является плохим.
            isCCheckedSuccessfully = false;

            JCPLogger.subTrace("Look for a valid cades-c-timestamp...");

            // Запускаем проверку.
            try {
                // Null is passed as the partner token because a CAdES-C-timestamp is checked on
                // its own. Success means the call returned without throwing.
                verifyTimeStamp(
                        curCtimeStamp,
                        null,
                        CAdESType.TSA_CADESC_TIME_STAMP.intValue(),
                        tmpCerts,
                        tmpCRLs);

                // Проверка завершилась без исключения.
                isCCheckedSuccessfully = true;

            } catch (Exception e) {
                // Every failure is caught so the next candidate can be tried. A CAdESException
                // counts as an ordinary rejection and is not logged as an error; any other
                // exception is.
                if (!(e instanceof CAdESException)) {
                    JCPLogger.error(e);
                }
            }

            JCPLogger.subTrace("Search of valid CAdES-C-timestamp is finished (" + isCCheckedSuccessfully + ").");

            // Signature-timestamps are only tried against a CAdES-C-timestamp that verified. A
            // failing one moves straight on to the next CAdES-C candidate.
            if (isCCheckedSuccessfully) {

                // Перебираем все time-stamp.
                JCPLogger.subTrace("Look for a valid signature-timestamp...");

                // Becomes true as soon as any signature-timestamp is tried with this
                // CAdES-C-timestamp, whether or not it passes.
                boolean isWrongSignatureTimeStampVariantsFound = false;
                // Stops the inner loop at the first signature-timestamp that passes.
                boolean isactiveSignatureTimeStampChecked = false;
                // Records every signature-timestamp tried with this CAdES-C-timestamp, so the
                // failures can be removed afterwards.
                Collection processedSignatureTimeStamps = new ArrayList();

                for (Iterator itt = suitableSignatureTimeStamps.iterator();
                     itt.hasNext() && !isactiveSignatureTimeStampChecked; ) {

                    // Выбираем текущий штамп времени и проверяем его.
                    TimeStampToken activeTimeStamp = (TimeStampToken) itt.next();

                    JCPLogger.subTrace("Start verification of signature-timestamp...");

                    try {

                        // Set and recorded before verification, so the token counts as tried even
                        // when verifyTimeStamp throws.
                        isWrongSignatureTimeStampVariantsFound = true;
                        processedSignatureTimeStamps.add(activeTimeStamp);

                        // The current CAdES-C-timestamp is passed along, so the
                        // signature-timestamp is judged together with that partner.
                        verifyTimeStamp(activeTimeStamp,
                                curCtimeStamp,
                                CAdESType.TSA_SIGNATURE_TIME_STAMP.intValue(),
                                tmpCerts,
                                tmpCRLs);

                        // Помечаем, что проверка signature-timestamp завершилась
                        // успешно.
                        isactiveSignatureTimeStampChecked = true;

                    } catch (Exception e) {
                        if (!(e instanceof CAdESException)) {
                            JCPLogger.error(e);
                        }
                    }

                    JCPLogger.subTrace("Signature-timestamp verification is finished.");

                    // Если проверка успешна, то запоминаем штамп времени
                    // signature-timestamp и значит еще и успешный CAdES-C-timestamp.
                    if (isactiveSignatureTimeStampChecked) {
                        // Stored in the field at once; its CAdES-C partner is stored after the
                        // inner loop ends.
                        signatureTimeStamp = activeTimeStamp;
                        isSignatureTimeStampCheckedSuccessfully = true;
                    }

                } // Конец перебора всех signature-timestamp.

                JCPLogger.subTrace("Search of valid signature-timestamp is finished (" + isactiveSignatureTimeStampChecked + ").");

                // Only the CAdES-C-timestamp that produced the pair is stored, so both fields are
                // set together from one verified pair.
                if (isSignatureTimeStampCheckedSuccessfully) {
                    cadesCTimeStamp = curCtimeStamp;
                } else {
                    // When nothing passed, every tried token failed, so all of them leave the
                    // working list and are not retried with a later CAdES-C-timestamp. For
                    // example, if two signature-timestamps both fail, the list becomes empty.
                    if (isWrongSignatureTimeStampVariantsFound) {
                        // Убираем те signature-timestamps, которые заведомо не проверяются.
                        suitableSignatureTimeStamps.removeAll(processedSignatureTimeStamps);
                    }

                    // This is true only when the inner loop tried nothing, because the working
                    // list was already empty. In that case no later CAdES-C-timestamp can form a
                    // pair. Example: after one verified CAdES-C-timestamp empties the list, the
                    // next verified one reaches this break.
                    if (!isWrongSignatureTimeStampVariantsFound && suitableSignatureTimeStamps.isEmpty()) {

                        // Не осталось signature-timestamp для проверки.
                        break;
                    }
                }
            }
        } // Конец перебора всех CAdES-C-timestamps.

        // Если не удалось отыскать signature-timestamp.
        if (!isSignatureTimeStampCheckedSuccessfully) {
            // Also reached when either list was empty from the start, since then no pair is ever
            // formed.
            throw new CAdESException("There is no any valid CAdES-C-timestamp and signature-timestamp. Enable and see details in the JRE trace log", CAdESException.ecTimestampInvalid);
        }

        JCPLogger.subTrace("%%% Search of valid timestamps is finished %%%");

        JCPLogger.subExit();
        JCPLogger.subExit();
    }

    /**
     * Throws on any rejection and returns normally only when both the imprint check and the
     * TimeStampChecker check pass. ccTimeStamp is null for a CAdES-C-timestamp and is the verified
     * CAdES-C-timestamp for a signature-timestamp.
     */
    private void verifyTimeStamp(TimeStampToken timeStamp,
                                 TimeStampToken ccTimeStamp,
                                 int type,
                                 Collection certs,
                                 Collection crls)
            throws NoSuchAlgorithmException,
            IOException,
            CAdESException,
            NoSuchProviderException,
            CMSException,
            CertStoreException,
            CertificateException,
            CRLException,
            OCSPException,
            ParseException {

        JCPLogger.subEnter();

        JCPLogger.subTrace("Verify the timestamp of type: " +
                CAdESType.getSignatureTypeName(type));

        // Проверяем соответствие подписанных и вычисленных digest'ов.
        JCPLogger.subTrace("Verify the timestamp imprint.");

        // Хэш, содержащийся в штампе.
        byte[] tmpToCompare = timeStamp.
                getTimeStampInfo().toTSTInfo().getMessageImprint().getHashedMessage();

        // Сначала вычисляем хэш по новому правилу.
        byte[] hash = computeTimeStampHash(
                timeStamp.getTimeStampInfo().getMessageImprintAlgOID(), type, true);

        // The digest is recomputed with the hash algorithm OID that the token itself names, then
        // compared byte by byte with the stored imprint.
        boolean isImprintVerified = Arrays.areEqual(hash, tmpToCompare);

        // Falls back to the old rule only when the new-rule digest does not match; a match under
        // either rule is accepted.
        if (!isImprintVerified) {
            JCPLogger.subTrace("Try to calculate an imprint by use of old standard.");
            hash = computeTimeStampHash(
                    timeStamp.getTimeStampInfo().getMessageImprintAlgOID(), type, false);

            isImprintVerified = Arrays.areEqual(hash, tmpToCompare);
        }

        // Neither rule matched, so the token is rejected before its signature is checked.
        if (!isImprintVerified) {
            throw new CAdESException(CAdESException.ecTimestampWrongImprint);
        }

        // Проверяем подпись отметки времени.
        byte[] tmpTimeStamp = timeStamp.toCMSSignedData().getEncoded();

        // Создание объекта, позволяющего проверить СТШ.
        TimeStampChecker tmpTimeStampChecker = new TimeStampChecker(
                tmpTimeStamp,
                null,
                type);

        // Checks the token's signature with the supplied certificates, CRLs and options. Any
        // failure reaches findValidTimeStamps as an exception.
        tmpTimeStampChecker.check(
                certs,
                crls,
                timeStamp,
                ccTimeStamp,
                options);

        JCPLogger.subExit();
    }

    /**
     * Returns the digest that a token of the given type should carry as its imprint, built by
     * computeAttributeDigest from the signer's signature bytes.
     */
    private byte[] computeTimeStampHash(String algOID,
                                        Integer type,
                                        boolean isNewTimestampHashRule)
            throws NoSuchAlgorithmException,
            CAdESException,
            NoSuchProviderException {
        // Stays null when type matches neither timestamp kind, and the imprint comparison in
        // verifyTimeStamp then fails.
        byte[] result = null;

        JCPLogger.subTrace("Compute the timestamp hash of type: " +
                CAdESType.getSignatureTypeName(type));

        // For CAdES-C, the digest covers the signature plus the signature-timestamp,
        // certificate-refs and revocation-refs attributes, in that order. The rule flag is passed
        // on to choose the new or the old computation.
        if (type.equals(CAdESType.TSA_CADESC_TIME_STAMP)) {
            // Это штамп CAdES-C-timestamp
            result = TimestampVerifier.computeAttributeDigest(
                    signerId,
                    algOID,
                    signerInfo.getSignature(),
                    new Attribute[]{
                            AttributeUtil.getAttribute(
                                    signerInfo.getUnsignedAttributes(),
                                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken),
                            AttributeUtil.getAttribute(
                                    signerInfo.getUnsignedAttributes(),
                                    PKCSObjectIdentifiers.id_aa_ets_certificateRefs),
                            AttributeUtil.getAttribute(
                                    signerInfo.getUnsignedAttributes(),
                                    PKCSObjectIdentifiers.id_aa_ets_revocationRefs)},
                    isNewTimestampHashRule);
        } else if (type.equals(CAdESType.TSA_SIGNATURE_TIME_STAMP)) {
            // Это штамп SignatureTimeStampToken
            result = TimestampVerifier.computeAttributeDigest(
                    signerId,
                    algOID,
                    signerInfo.getSignature(),
                    null,
                    false);
        }

        // For a signature-timestamp, false is passed instead of the rule flag, and the digest
        // covers only the signature bytes.
        return result;
    }
}
