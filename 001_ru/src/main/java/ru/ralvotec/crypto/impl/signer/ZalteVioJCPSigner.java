package ru.ralvotec.crypto.impl.signer;

import com.objsys.asn1j.runtime.Asn1Exception;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.ws.security.WSSecurityException;
import org.apache.xml.security.transforms.TransformationException;
import org.xml.sax.SAXException;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.Array;
import ru.ralvotec.crypto.Signer;
import ru.ralvotec.crypto.impl.PrivateKeyUsingContextJCPImpl;
import ru.ralvotec.crypto.throwable.CryptoContextNotOpenedException;
import ru.ralvotec.util.StringUtils;

/**
 * Класс подписи данных с использованием КриптоПро JCP
 * 
 *
 */
public class ZalteVioJCPSigner extends PrivateKeyUsingContextJCPImpl implements Signer
{
	/**
	 * Подписывает данные, используя CMS
     * @param data для подписи
	 * @throws CertificateEncodingException 
	 * @throws IOException 
	 * @throws Asn1Exception 
	 */
    @Override
	public byte[] makeSign(final byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateEncodingException, Asn1Exception, IOException
    {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	// createhashCMS takes arrays, so the single active key and certificate are wrapped as
    	// one-element arrays.
    	PrivateKey[] keys = new PrivateKey[1]; 
    	keys[0] = getPrivateKey();
    	Certificate[] certs = new Certificate[1]; 
    	certs[0] = getCertificate();
    	return ZalteVioJCPCMSSigner.createhashCMS(data, keys, certs, true);
	}
    
    /**
     * Подпись файла и запись в другой файл, используя CMS
     * 
     * @param dataFileName имя подписываемого файла
     * @param signFileName имя файла, куда будет записана подпись
     * @throws Asn1Exception 
     * @throws IOException 
     * @throws CertificateEncodingException 
     * @throws SignatureException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     */
    @Override
    public void makeSign(final String dataFileName, final String signFileName) throws InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, SignatureException, IOException, Asn1Exception
    {
    	// The whole file is read into memory. If signing throws, signFileName is not written.
    	Array.writeFile(signFileName, makeSign(Array.readFile(dataFileName)));
    }
    
    /**
     * Подпись файла и создание файла с подписью, используя CMS
     * 
     * @param dataFile файл для подписи
     * @param signFile файл, в который будет записана подпись
     * @throws Asn1Exception 
     * @throws IOException 
     * @throws CertificateEncodingException 
     * @throws SignatureException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     */
    @Override
    public void makeSign(final File dataFile, final File signFile) throws InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, SignatureException, IOException, Asn1Exception
    {    	
    	// This works like the path overload, and a failed signing leaves signFile untouched.
    	Array.writeFile(signFile, makeSign(Array.readFile(dataFile)));
    }
    
    /**
     * Подпись строки и выдачи подписи в виде строка, используя CMS
     * 
     * @param dataString строка
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException 
     * @throws SignatureException 
     * @throws CertificateEncodingException 
     * @throws Asn1Exception 
     * @throws IOException 
     */
    @Override
    public String makeSign(final String dataString) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, Asn1Exception, IOException
    {    	
        // getBytes() uses the platform default charset, so the same string can yield different
        // signed bytes under different default encodings.
        return StringUtils.byteArrayToHexString(makeSign(dataString.getBytes()));
    }
    
    /**
     * Подпись входящего стрима и выдача выходящего стрима, используя CMS
     * 
     * @param stream входящий стрим
     * @throws IOException 
     * @throws CertificateEncodingException 
     * @throws SignatureException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws Asn1Exception 
     */
    @Override
    public OutputStream makeSign(InputStream stream) throws InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, SignatureException, IOException, Asn1Exception
    {
    	// The input stream is read to its end but not closed here; closing it stays with the
    	// caller. The returned stream already holds the complete signature.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	bos.write(makeSign(IOUtils.toByteArray(stream)));
        return bos;
    }
    
    /**
     * Подпись byte[] с выдачей результата в виде строки, используя CMS
     * 
     * С помощью StringUtils превращаем подпись в hex-строку
     * 
     * @param data byte[] для подписи
     * @throws IOException 
     * @throws Asn1Exception 
     * @throws CertificateEncodingException 
     * @throws SignatureException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     */
    @Override
    public String makeStringSign(final byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, Asn1Exception, IOException
    {
        return StringUtils.byteArrayToHexString(makeSign(data));
    }
        
    /**
     * Подпись содержимого файла с выдачей результата в виде строки, используя CMS
     * 
     * Человеческое представление подписи
     * @param dataFile файл, который надо подписать
     * @return подпись содержимого этого файла, записанная в виде hex-строки
     * @throws CertificateEncodingException 
     * @throws Asn1Exception 
     * @throws SignatureException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws IOException 
     */
    @Override
    public String makeStringSign(final File dataFile) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, Asn1Exception, IOException
    {
    	// The file is read fully into memory before signing.
    	return StringUtils.byteArrayToHexString(makeSign(Array.readFile(dataFile)));
    }
    
    /**
     *  Если надо возвращать активный сертификат. Общий способ - через интерфейс,
     *  вызовет метод getCertificate()
     * @return активный сертификат
     * @throws CryptoContextNotOpenedException 
     */
    @Override
    public X509Certificate getActiveCertificate() throws CryptoContextNotOpenedException
    {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
        // The context check comes first, so an unopened provider or key throws instead of
        // returning the certificate.
        return getCertificate();
    }


	@Override
	public String makeXMLSign(String xml) throws UnsupportedEncodingException, TransformationException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException, MarshalException, XMLSignatureException, TransformerException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	// The XML is signed with the active key and certificate, and the signed document comes
    	// back as a string.
    	return StringUtils.fromOutputStream(ZalteVioJCPXMLSigner.createSign(StringUtils.toInputStream(xml), getPrivateKey(),	getCertificate()));
	}

	@Override
	public String makeXMLSign(InputStream xml) throws UnsupportedEncodingException, TransformationException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException, MarshalException, XMLSignatureException,	TransformerException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	return StringUtils.fromOutputStream(ZalteVioJCPXMLSigner.createSign(xml, getPrivateKey(), getCertificate()));
	}

	@Override
	public OutputStream makeStreamXMLSign(String xml) throws UnsupportedEncodingException, TransformationException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException, MarshalException, XMLSignatureException, TransformerException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	return ZalteVioJCPXMLSigner.createSign(StringUtils.toInputStream(xml), getPrivateKey(),	getCertificate());
	}

	@Override
	public OutputStream makeStreamXMLSign(InputStream xml) throws UnsupportedEncodingException, TransformationException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, SOAPException, WSSecurityException, MarshalException, XMLSignatureException, TransformerException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	return ZalteVioJCPXMLSigner.createSign(xml, getPrivateKey(), getCertificate());
	}

	@Override
	public OutputStream makeStreamXMLSimpleSign(InputStream xml) throws TransformationException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, ParserConfigurationException, SAXException, IOException, MarshalException, XMLSignatureException, TransformerFactoryConfigurationError, TransformerException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	// This uses createSimpleSign rather than createSign, unlike the other XML methods.
    	return ZalteVioJCPXMLSigner.createSimpleSign(xml, getPrivateKey(), getCertificate());
	}

	@Override
	public byte[] makeSignCAdES_BES(byte[] data) throws CAdESException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	PrivateKey[] keys = new PrivateKey[1]; 
    	keys[0] = getPrivateKey();
    	// toArray into X509Certificate[] throws ArrayStoreException if any chain element is not an
    	// X509Certificate.
    	List<Certificate> lChain = Arrays.asList(getCertificateChain());
		Collection<X509Certificate> xChain =
    	    Arrays.asList(lChain.toArray(new X509Certificate[lChain.size()]));
    	// Java cannot create generic arrays, so a raw array holds the single chain, which is
    	// copied into a fresh ArrayList.
    	@SuppressWarnings("rawtypes")
		Collection[] certificateChains = new ArrayList[1]; 
    	certificateChains[0] = new ArrayList<X509Certificate>();
		@SuppressWarnings("unchecked")
		Collection<X509Certificate> chain = 
    	    (Collection<X509Certificate>) certificateChains[0];
		chain.addAll(xChain);
    	// There is one key and one chain, so the lengths always match and the null return for
    	// mismatched lengths never occurs here.
    	return ZalteVioJCPCAdESSigner.createCAdES_BES(data, keys, certificateChains, true);
	}

	@Override
	public void makeSignCAdES_BES(String dataFileName, String signFileName) throws IOException, CAdESException {
    	// The whole file is read into memory. If signing throws, signFileName is not written.
    	Array.writeFile(signFileName, makeSignCAdES_BES(Array.readFile(dataFileName)));
	}

	@Override
	public void makeSignCAdES_BES(File dataFile, File signFile) throws IOException, CAdESException {
    	Array.writeFile(signFile, makeSignCAdES_BES(Array.readFile(dataFile)));
	}

	@Override
	public String makeSignCAdES_BES(String dataString) throws CAdESException {
        // getBytes() uses the platform default charset, so signed bytes depend on the JVM default
        // encoding.
        return StringUtils.byteArrayToHexString(makeSignCAdES_BES(dataString.getBytes()));
	}

	@Override
	public OutputStream makeSignCAdES_BES(InputStream stream) throws IOException, CAdESException {
    	// The input stream is read to its end but not closed here.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	bos.write(makeSignCAdES_BES(IOUtils.toByteArray(stream)));
        return bos;
	}

	@Override
	public String makeStringSignCAdES_BES(byte[] data) throws CAdESException {
        return StringUtils.byteArrayToHexString(makeSignCAdES_BES(data));
	}

	@Override
	public String makeStringSignCAdES_BES(File dataFile) throws CAdESException, IOException {
    	return StringUtils.byteArrayToHexString(makeSignCAdES_BES(Array.readFile(dataFile)));
	}

	@Override
	public byte[] makeSignCAdES_XLongType1(byte[] data) throws CAdESException {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	PrivateKey[] keys = new PrivateKey[1]; 
    	keys[0] = getPrivateKey();
    	// The chain is converted the same way as for CAdES-BES. A non-X509 element makes toArray
    	// throw ArrayStoreException.
    	List<Certificate> lChain = Arrays.asList(getCertificateChain());
		Collection<X509Certificate> xChain =
    	    Arrays.asList(lChain.toArray(new X509Certificate[lChain.size()]));
    	@SuppressWarnings("rawtypes")
		Collection[] certificateChains = new ArrayList[1]; 
    	certificateChains[0] = new ArrayList<X509Certificate>();
		@SuppressWarnings("unchecked")
		Collection<X509Certificate> chain = 
    	    (Collection<X509Certificate>) certificateChains[0];
		chain.addAll(xChain);
		
		// The timestamp service address comes from the context and is the same for the single
		// signer.
		final String tsaUrl = getTsaUrl();
    	return ZalteVioJCPCAdESSigner.createCAdES_XLongType1(data, keys, certificateChains, true, tsaUrl);
	}

	@Override
	public void makeSignCAdES_XLongType1(String dataFileName, String signFileName) throws IOException, CAdESException {
   	Array.writeFile(signFileName, makeSignCAdES_XLongType1(Array.readFile(dataFileName)));
	}

	@Override
	public void makeSignCAdES_XLongType1(File dataFile, File signFile) throws IOException, CAdESException {
	   	Array.writeFile(signFile, makeSignCAdES_XLongType1(Array.readFile(dataFile)));
	}

	@Override
	public String makeSignCAdES_XLongType1(String dataString) throws CAdESException {
        // getBytes() uses the platform default charset, so signed bytes depend on the JVM default
        // encoding.
        return StringUtils.byteArrayToHexString(makeSignCAdES_XLongType1(dataString.getBytes()));
	}

	@Override
	public OutputStream makeSignCAdES_XLongType1(InputStream stream) throws IOException, CAdESException {
    	// The input stream is read to its end but not closed here.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	bos.write(makeSignCAdES_XLongType1(IOUtils.toByteArray(stream)));
        return bos;
	}

	@Override
	public String makeStringSignCAdES_XLongType1(byte[] data) throws CAdESException {
        return StringUtils.byteArrayToHexString(makeSignCAdES_XLongType1(data));
	}

	@Override
	public String makeStringSignCAdES_XLongType1(File dataFile) throws CAdESException, IOException {
    	return StringUtils.byteArrayToHexString(makeSignCAdES_XLongType1(Array.readFile(dataFile)));
	}
}
