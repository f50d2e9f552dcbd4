package ru.ralvotec.crypto;

import com.objsys.asn1j.runtime.Asn1Exception;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.ws.security.WSSecurityException;
import org.apache.xml.security.transforms.TransformationException;
import org.xml.sax.SAXException;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ralvotec.crypto.throwable.CryptoContextNotOpenedException;

/**
 * Интерфейс Подписатель
 * ! Предполагается, что все методы могут бросить неуправляемое исключение
 * {@link CryptoContextNotOpenedException}. Этого можно избежать используя метод {@link Crypto#isOpened()}.
 */
public interface Signer extends Crypto, PrivateKeyUsingContext
{

    /**
     * Получить активный сертификат.
     *
     * @return активный сертификат.
     */
    X509Certificate getActiveCertificate() throws CryptoContextNotOpenedException;



    //region Подпись XML

    /**
     * Сформировать XML сигнатуру.
     *
     * @param stringXML - строка документа, который подписывается.
     * @throws UnsupportedEncodingException
     * @throws TransformationException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws SOAPException
     * @throws WSSecurityException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws TransformerException
     */
    String makeXMLSign(String stringXML)
            throws UnsupportedEncodingException, TransformationException,

            NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException,

            MarshalException, XMLSignatureException, TransformerException;
    /**
     * Same XML signature as the String variant, with the document read from a stream.
     */
    String makeXMLSign(InputStream xmlForSign)
            throws UnsupportedEncodingException, TransformationException,

            NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException,

            MarshalException, XMLSignatureException, TransformerException;

    /**
     * Like makeXMLSign(String), but the signed document comes back as an output stream rather than
     * a string.
     */
    OutputStream makeStreamXMLSign(String stringXML)
            throws UnsupportedEncodingException, TransformationException,

            NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException,

            MarshalException, XMLSignatureException, TransformerException;
    /**
     * Stream-in, stream-out variant of the XML signature.
     */
    OutputStream makeStreamXMLSign(InputStream xmlForSignInputStream)
            throws UnsupportedEncodingException, TransformationException,

            NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException,

            MarshalException, XMLSignatureException, TransformerException;

    /**
     * Simplified XML signature; unlike the other XML methods it declares parser and I/O exceptions
     * instead of SOAP and WS-Security ones.
     */
    OutputStream makeStreamXMLSimpleSign(InputStream xmlForSignInputStream)
            throws TransformationException,

            NoSuchAlgorithmException, InvalidAlgorithmParameterException, ParserConfigurationException, SAXException,

            IOException, MarshalException, XMLSignatureException, TransformerFactoryConfigurationError, TransformerException;

    //endregion

    //region CMS-подпись

    /**
     * Создать ПОДПИСАННЫЕ ДАННЫЕ CMS формата.
     *
     * @param dataForSign данные для подписи.
     * @return подписанные данные CMS формата (байтовая последовательность
     * сигнатуры)
     */
    byte[] makeSign(byte[] dataForSign) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateEncodingException, Asn1Exception, IOException;

    /**
     * Same CMS signature as makeSign(byte[]), returned as a string.
     */
    String makeStringSign(byte[] dataForSign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, Asn1Exception, IOException;

    /**
     * Reads the file at filePath and writes the CMS signature to fileSigPath.
     */
    void makeSign(String filePath, String fileSigPath) throws InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, SignatureException, IOException, Asn1Exception;

    /**
     * File-object form of the path-based CMS signing.
     */
    void makeSign(File fileForSign, File fileSig) throws InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, SignatureException, IOException, Asn1Exception;

    /**
     * @param fileForSign - файл, который подписываем
     * @return подпись в виде Base64-строки
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws CertificateEncodingException
     * @throws Asn1Exception
     * @throws IOException
     */
    String makeStringSign(File fileForSign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, Asn1Exception, IOException;

    /**
     * Signs the given string and returns the CMS signature as a string.
     */
    String makeSign(String stringForSign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, Asn1Exception, IOException;

    /**
     * Reads the data from the stream and returns the CMS signature in an output stream.
     */
    OutputStream makeSign(InputStream fileInputStreamForSign) throws InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, SignatureException, IOException, Asn1Exception;

    //endregion

    //region CAdES-BES DetachedSign - вариант подписи

    /**
     * Создать ПОДПИСАННЫЕ ДАННЫЕ CAdES-BES формата.
     * Отсоединенная подпись, данные не внутри.
     *
     * @param dataForSign данные для подписи (они не внутри, сигнатура является
     *                    ОТСОЕДИНЕННОЙ).
     * @return подписанные данные CAdES-BES формата (байтовая последовательность
     * сигнатуры)
     */
    byte[] makeSignCAdES_BES(byte[] dataForSign) throws CAdESException;

    /**
     * Same detached CAdES-BES signature as the byte[] variant, returned as a string.
     */
    String makeStringSignCAdES_BES(byte[] dataForSign) throws CAdESException;

    /**
     * Signs the file at filePath and writes the detached CAdES-BES signature to fileSigPath.
     */
    void makeSignCAdES_BES(String filePath, String fileSigPath) throws IOException, CAdESException;

    /**
     * File-object form of the path-based CAdES-BES signing.
     */
    void makeSignCAdES_BES(File fileForSign, File fileSig) throws IOException, CAdESException;

    /**
     * @param fileForSign - файл, который подписываем
     * @return подпись в виде Base64-строки
     * @throws CAdESException
     * @throws IOException
     */
    String makeStringSignCAdES_BES(File fileForSign) throws CAdESException, IOException;


    /**
     * Формирует ГОСТовский CAdES в виде Base64-строки.
     * Отсоединенная подпись.
     *
     * @param stringForSign - строка, которую подписываем
     * @return - ГОСТовский CAdES в Base64
     * @throws CAdESException
     */
    String makeSignCAdES_BES(String stringForSign) throws CAdESException;

    /**
     * Reads the data from the stream and returns the detached CAdES-BES signature in an output
     * stream.
     */
    OutputStream makeSignCAdES_BES(InputStream fileInputStreamForSign) throws IOException, CAdESException;

    //endregion

    //region CAdES-XLongType1 DetachedSign - вариант подписи

    /**
     * Создать ПОДПИСАННЫЕ ДАННЫЕ CAdES-XLongType1 формата.
     * Отсоединенная сигнатура, данные не внутри.
     *
     * @param dataForSign данные для подписи (они не внутри, сигнатура является
     *                    ОТСОЕДИНЕННОЙ).
     * @return подписанные данные CAdES-XLongType1 формата (байтовая последовательность
     * сигнатуры)
     */
    byte[] makeSignCAdES_XLongType1(byte[] dataForSign) throws CAdESException;

    /**
     * String form of the detached CAdES-XLongType1 signature over the bytes.
     */
    String makeStringSignCAdES_XLongType1(byte[] dataForSign) throws CAdESException;

    /**
     * Signs the file at filePath and writes the CAdES-XLongType1 signature to fileSigPath.
     */
    void makeSignCAdES_XLongType1(String filePath, String fileSigPath) throws IOException, CAdESException;

    /**
     * File-object form of the path-based CAdES-XLongType1 signing.
     */
    void makeSignCAdES_XLongType1(File fileForSign, File fileSig) throws IOException, CAdESException;

    /**
     * @param fileForSign - файл, который подписываем
     * @return подпись в виде Base64-строки
     * @throws CAdESException
     * @throws IOException
     */
    String makeStringSignCAdES_XLongType1(File fileForSign) throws CAdESException, IOException;


    /**
     * Формирует ГОСТовский CAdES-XLongType1 в виде Base64-строки.
     * Отсоединенная сигнатура.
     *
     * @param stringForSign - строка, которую нужно подписать
     * @return - ГОСТовский CAdES-XLongType1 в Base64
     * @throws CAdESException
     */
    String makeSignCAdES_XLongType1(String stringForSign) throws CAdESException;

    /**
     * Reads the data from the stream and returns the CAdES-XLongType1 signature in an output
     * stream.
     */
    OutputStream makeSignCAdES_XLongType1(InputStream fileInputStreamForSign) throws IOException, CAdESException;

    //endregion

}
