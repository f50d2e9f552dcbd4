/*
 * Parses a signed XML document, marks each wsu:Id attribute as a DOM ID, and checks the first
 * ds:Signature in document order against a certificate. verifyXML takes the certificate from the
 * signature's KeyInfo and calls tokenCertificate only when that gives none; tokenCertificate then
 * follows a WS-Security token reference inside the KeyInfo. The ID marking has to come before that
 * call, because getElementById finds only attributes declared as IDs.
 */
package ru.ralvotec.crypto.impl.verifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.ws.security.WSConstants;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ralvotec.crypto.impl.XMLGostAlgorithms;
import ru.ralvotec.crypto.throwable.CryptoJCPException;

/**
 * Проверка XML-подписи по ГОСТ: первой подписи документа, с сертификатом из её KeyInfo или из
 * BinarySecurityToken заголовка WS-Security, на который она ссылается.
 */
public class ZalteVioJCPXMLVerifier {

	public static VerifierResult verifyXML(InputStream signedXML)
			throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, CertificateException
	{
		XMLGostAlgorithms.init();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature set, parse fails with a SAXException on any input that carries a
		// DOCTYPE declaration, so no DTD is read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Without namespace awareness the NS lookups below, getElementsByTagNameNS and
		// hasAttributeNS, would find nothing.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(signedXML);

		// wsu:Id - атрибут-идентификатор, на который ссылаются подписи WS-Security
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttributeNS(WSConstants.WSU_NS, "Id"))
				e.setIdAttributeNS(WSConstants.WSU_NS, "Id", true);
		}

		NodeList signatures = doc.getElementsByTagNameNS(WSConstants.SIG_NS, "Signature");
		if (signatures.getLength() == 0)
			throw new CryptoJCPException("Документ не содержит XML-подписи");
		// Only this signature is checked; any further ds:Signature elements in the document are
		// ignored.
		XMLSignature sig = new XMLSignature((Element) signatures.item(0), "");

		X509Certificate cert = null;
		KeyInfo keyInfo = sig.getKeyInfo();
		if (keyInfo != null) {
			cert = keyInfo.getX509Certificate();
			if (cert == null)
				cert = tokenCertificate(doc, keyInfo);
		}
		// Also reached when the signature has no KeyInfo at all.
		if (cert == null)
			throw new CryptoJCPException("В подписи не найден сертификат");

		VerifierResult result = new VerifierResult(cert);
		// A mismatch is reported through the result's flag, not by an exception.
		result.setSignatureValid(sig.checkSignatureValue(cert));
		return result;
	}

	/**
	 * Сертификат из BinarySecurityToken, на который ссылается SecurityTokenReference в KeyInfo.
	 */
	private static X509Certificate tokenCertificate(Document doc, KeyInfo keyInfo) throws CertificateException {
		NodeList refs = keyInfo.getElement().getElementsByTagNameNS(WSConstants.WSSE_NS, "Reference");
		for (int i = 0; i < refs.getLength(); i++) {
			String uri = ((Element) refs.item(i)).getAttribute("URI");
			// Only same-document references of the form "#id" are followed: URI="#X509-1" looks up
			// the element whose ID is X509-1, and any other URI form is skipped.
			Element token = uri.startsWith("#") ? doc.getElementById(uri.substring(1)) : null;
			if (token != null && WSConstants.BINARY_TOKEN_LN.equals(token.getLocalName())) {
				// The MIME decoder accepts line breaks inside the base64 text; the token's
				// ValueType and EncodingType attributes are not read.
				byte[] der = Base64.getMimeDecoder().decode(token.getTextContent().trim());
				return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			}
		}
		return null;
	}
}
