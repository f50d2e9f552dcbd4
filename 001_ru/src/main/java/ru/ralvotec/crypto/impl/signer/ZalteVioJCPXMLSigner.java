/*
 * Produces GOST XML signatures on a parsed DOM and returns the document serialized again.
 * createSign checks that the root is a SOAP 1.1 or 1.2 Envelope, makes sure a Header exists and
 * that the Body has a wsu:Id. It then appends a wsse:Security block holding the certificate as a
 * BinarySecurityToken and a signature over the Body that points back to that token.
 * createSimpleSign instead signs the whole document with an enveloped-signature transform and puts
 * the certificate into KeyInfo. Both call XMLGostAlgorithms.init first, so the GOST URIs are
 * registered before any XMLSignature is built with them.
 */
package ru.ralvotec.crypto.impl.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.WSConstants;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.ralvotec.crypto.impl.XMLGostAlgorithms;

/**
 * XML-подпись по ГОСТ с использованием КриптоПро JCP: подпись тела SOAP-сообщения в заголовке
 * WS-Security и простая (enveloped) подпись всего документа.
 */
public class ZalteVioJCPXMLSigner
{
	/**
	 * Given to the Body only when it has no wsu:Id, so an Id that is already present is kept and
	 * referenced instead.
	 */
	private static final String BODY_ID = "body";
	/**
	 * Fixed Id of the token. The signature's KeyInfo points to it by this value.
	 */
	private static final String CERT_ID = "CertId";

	/**
	 * Подписывает тело SOAP-сообщения. Подпись и сертификат (BinarySecurityToken) кладутся в
	 * заголовок wsse:Security.
	 *
	 * @param xml SOAP-сообщение
	 * @return подписанное сообщение
	 */
	public static OutputStream createSign(InputStream xml, PrivateKey key, X509Certificate cert)
			throws TransformationException, SOAPException, XMLSignatureException, TransformerException
	{
		XMLGostAlgorithms.init();
		Document doc;
		try {
			doc = parse(xml);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SOAPException("Не удалось разобрать SOAP-сообщение", e);
		}
		Element envelope = doc.getDocumentElement();
		String soapNs = envelope.getNamespaceURI();
		// Both the local name and the namespace are checked, so an Envelope in any other namespace
		// is rejected.
		if (!"Envelope".equals(envelope.getLocalName())
				|| !(WSConstants.URI_SOAP11_ENV.equals(soapNs) || WSConstants.URI_SOAP12_ENV.equals(soapNs)))
			throw new SOAPException("Документ не является SOAP-сообщением");
		// child looks only at direct children of the envelope.
		Element body = child(envelope, soapNs, "Body");
		if (body == null)
			throw new SOAPException("В SOAP-сообщении нет тела");
		Element header = child(envelope, soapNs, "Header");
		if (header == null) {
			// The new Header reuses the envelope's prefix, so soap:Envelope yields soap:Header. It
			// is placed before the Body, the order SOAP requires.
			header = doc.createElementNS(soapNs, envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
			envelope.insertBefore(header, body);
		}

		String bodyId = body.getAttributeNS(WSConstants.WSU_NS, "Id");
		// getAttributeNS gives an empty string, not null, when the attribute is missing.
		if (bodyId.isEmpty()) {
			bodyId = BODY_ID;
			body.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSConstants.WSU_NS);
			body.setAttributeNS(WSConstants.WSU_NS, "wsu:Id", bodyId);
		}
		// Marks the attribute as an ID, so the same-document reference built below can be resolved
		// by id during signing.
		body.setIdAttributeNS(WSConstants.WSU_NS, "Id", true);

		Element security = doc.createElementNS(WSConstants.WSSE_NS, "wsse:" + WSConstants.WSSE_LN);
		// A new Security element is appended on every call.
		header.appendChild(security);
		Element token = doc.createElementNS(WSConstants.WSSE_NS, "wsse:" + WSConstants.BINARY_TOKEN_LN);
		token.setAttribute("EncodingType", WSConstants.SOAPMESSAGE_NS + "#Base64Binary");
		token.setAttribute("ValueType", WSConstants.X509TOKEN_NS + "#X509v3");
		token.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSConstants.WSU_NS);
		token.setAttributeNS(WSConstants.WSU_NS, "wsu:Id", CERT_ID);
		try {
			// The DER-encoded certificate as standard Base64 text without line breaks.
			token.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
		} catch (CertificateEncodingException e) {
			throw new SOAPException("Не удалось закодировать сертификат", e);
		}
		security.appendChild(token);

		try {
			// Uses the GOST signature URI and exclusive canonicalization of SignedInfo.
			XMLSignature sig = new XMLSignature(doc, "", XMLGostAlgorithms.URI_GOST_SIGN,
				WSConstants.C14N_EXCL_OMIT_COMMENTS);
			// Attached to Security before sign is called, so the signature element is already in
			// the document while signing runs.
			security.appendChild(sig.getElement());
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
			// The reference points at the Body by its id and hashes it with the GOST digest after
			// exclusive canonicalization.
			sig.addDocument("#" + bodyId, transforms, XMLGostAlgorithms.URI_GOST_DIGEST);

			Element str = doc.createElementNS(WSConstants.WSSE_NS, "wsse:SecurityTokenReference");
			Element ref = doc.createElementNS(WSConstants.WSSE_NS, "wsse:Reference");
			ref.setAttribute("URI", "#" + CERT_ID);
			ref.setAttribute("ValueType", WSConstants.X509TOKEN_NS + "#X509v3");
			str.appendChild(ref);
			// KeyInfo holds only a reference to the token by its Id, not the certificate itself.
			sig.getKeyInfo().addUnknownElement(str);

			// key is expected to be the private key of cert; this is not checked.
			sig.sign(key);
		} catch (TransformationException e) {
			// TransformationException is a subclass of XMLSecurityException, so it is caught first
			// and rethrown unchanged, matching the declared throws.
			throw e;
		} catch (XMLSecurityException e) {
			// Other library errors become javax.xml.crypto.dsig.XMLSignatureException, a different
			// type from the library's own class of that name.
			throw new XMLSignatureException(e);
		}
		return serialize(doc);
	}

	/**
	 * Простая подпись: подписывается весь документ, подпись (с сертификатом в KeyInfo) кладётся
	 * последним элементом в корень документа.
	 *
	 * @param xml документ
	 * @return подписанный документ
	 */
	public static OutputStream createSimpleSign(InputStream xml, PrivateKey key, X509Certificate cert)
			throws TransformationException, ParserConfigurationException, SAXException, IOException,
			XMLSignatureException, TransformerException
	{
		XMLGostAlgorithms.init();
		// Parse errors propagate unchanged here, whereas createSign wraps them in SOAPException.
		Document doc = parse(xml);
		try {
			XMLSignature sig = new XMLSignature(doc, "", XMLGostAlgorithms.URI_GOST_SIGN,
				WSConstants.C14N_EXCL_OMIT_COMMENTS);
			// Appended as the last child of the root before signing, so the enveloped-signature
			// transform removes it from the hashed content.
			doc.getDocumentElement().appendChild(sig.getElement());
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
			// A same-document reference to the whole document that contains the signature.
			sig.addDocument("", transforms, XMLGostAlgorithms.URI_GOST_DIGEST);
			// Places the certificate itself into KeyInfo, unlike createSign.
			sig.addKeyInfo(cert);
			sig.sign(key);
		} catch (TransformationException e) {
			throw e;
		} catch (XMLSecurityException e) {
			throw new XMLSignatureException(e);
		}
		return serialize(doc);
	}

	static Document parse(InputStream xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed because, without namespace awareness, getLocalName and getNamespaceURI return
		// null, and the SOAP checks and child lookups would never match.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(xml);
	}

	private static Element child(Element parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Matches only element children whose local name and namespace both match; the first
			// match is returned.
			if (n instanceof Element && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				return (Element) n;
		}
		return null;
	}

	private static OutputStream serialize(Document doc) throws TransformerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transformer copies the whole DOM into the in-memory stream, which the caller
		// can read back as a ByteArrayOutputStream.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out;
	}
}
