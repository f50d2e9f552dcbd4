/*
 * Declares the verifying side of the crypto context; every method reports through a
 * SignVerificationResult2 instead of a plain boolean. Detached signatures are checked by
 * verifySign overloads that take the data and the signature as byte arrays, files, strings or
 * streams, each in a form with additional certificates and CRLs for chain and revocation checks
 * and a shorter form without them. Attached signatures go through the one-argument verifySign
 * overloads, and simpleVerificationCMSSignature gives a minimal CMS check. Through
 * TrustedStoreUsingContext the trusted root store can be reopened before verifying.
 */
package ru.ralvotec.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerException;

import org.apache.ws.security.WSSecurityException;

/**
 * Интерфейс Проверяющий
 * ! Предполагается, что все методы могут бросить неуправляемое исключение
 * CryptoContextNotOpenedException. Этого можно избежать, используя метод {@link Crypto#isOpened()}.
 */
public interface Verifier extends Crypto, TrustedStoreUsingContext {
    /**
     * Метод для проверки отсоединенной подписи.
     *
     * @param dataToCheckStream       - данные
     * @param signToCheckStream       - подпись
     * @param additionalCertificates  - дополнительные сертификаты для проверки цепочки
     * @param additionalSignCertCRLs A list of CRLs to be searched for certificate status.
     * @return результат проверки
     */
    SignVerificationResult2 verifySign(byte[] dataToCheckStream,
                                       byte[] signToCheckStream,
                                       Collection<X509Certificate> additionalCertificates,
                                       Collection<X509CRL> additionalSignCertCRLs);


    /**
     * Only the File and InputStream overloads declare IOException, so the byte array and String
     * ones can report a failure only in the returned result or as an unchecked exception.
     */
    SignVerificationResult2 verifySign(File dataToCheckStream,
                                       File signToCheckStream,
                                       Collection<X509Certificate> additionalCertificates,
                                       Collection<X509CRL> additionalSignCertCRLs)
            throws IOException;

    SignVerificationResult2 verifySign(String dataToCheckStream,
                                       String signToCheckStream,
                                       Collection<X509Certificate> additionalCertificates,
                                       Collection<X509CRL> additionalSignCertCRLs);

    SignVerificationResult2 verifySign(InputStream dataToCheckStream,
                                       InputStream signToCheckStream,
                                       Collection<X509Certificate> additionalCertificates,
                                       Collection<X509CRL> additionalSignCertCRLs)
            throws IOException;


    /**
     * Mixed form: the data is read from a file while the signature is given as a String.
     */
    SignVerificationResult2 verifySign(File dataToCheckStream,
                                       String signToCheckStream,
                                       Collection<X509Certificate> additionalCertificates,
                                       Collection<X509CRL> additionalSignCertCRLs)
            throws IOException;

    SignVerificationResult2 verifySign(byte[] dataToCheckStream,
                                       String signToCheckStream,
                                       Collection<X509Certificate> additionalCertificates,
                                       Collection<X509CRL> additionalSignCertCRLs);

    /**
     * The two-argument overloads mirror the four-argument ones above, without the additional
     * certificates and CRLs.
     */
    SignVerificationResult2 verifySign(byte[] dataToCheckStream,
                                       byte[] signToCheckStream);
    SignVerificationResult2 verifySign(File dataToCheckStream,
                                       File signToCheckStream)
            throws IOException;

    SignVerificationResult2 verifySign(String dataToCheckStream,
                                       String signToCheckStream);

    SignVerificationResult2 verifySign(InputStream dataToCheckStream,
                                       InputStream signToCheckStream)
            throws IOException;

    SignVerificationResult2 verifySign(File dataToCheckStream,
                                       String signToCheckStream)
            throws IOException;


    /**
     * Last of the detached overloads; unlike the attached overloads that follow, none of the
     * detached ones declares XML or SOAP exceptions.
     */
    SignVerificationResult2 verifySign(byte[] dataToCheckStream,
                                       String signToCheckStream);

    /**
     * Метод для проверки неотсоединенной подписи.
     *
     * @param signedMessage - подписанное сообщение
     * @throws WSSecurityException
     * @throws XMLSignatureException
     */
    SignVerificationResult2 verifySign(InputStream signedMessage)
            throws UnsupportedEncodingException, CertificateException, SOAPException, TransformerException,
            WSSecurityException, XMLSignatureException, MarshalException;

    /**
     * Метод для проверки неотсоединенной подписи.
     *
     * @param signedMessage - подписанное сообщение
     * @throws WSSecurityException
     * @throws XMLSignatureException
     */
    SignVerificationResult2 verifySign(String signedMessage)
            throws UnsupportedEncodingException, CertificateException, SOAPException, TransformerException,
            WSSecurityException, XMLSignatureException, MarshalException;

    /**
     * Простейший вариант проверки CMS-подписи.
     *
     * @param signedByteArrayStream
     * @param dataStream
     */
    SignVerificationResult2 simpleVerificationCMSSignature(
            byte[] signedByteArrayStream,
            byte[] dataStream);
}
