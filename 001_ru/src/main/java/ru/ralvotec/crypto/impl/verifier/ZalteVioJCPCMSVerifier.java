/*
 * Verifies CMS signed-data messages whose signatures use GOST algorithms. CMSVerify decodes the
 * ContentInfo, takes the content from the message or from the caller, and requires one fixed
 * digest OID among the listed digest algorithms. It then pairs candidate certificates (the
 * caller's or the embedded ones) with SignerInfos through isSignerCertificate and checks each pair
 * with verifyOnCert. signedResults then requires that every signer was verified. CMSVerifyTest is
 * a stricter single-signer path that expects exactly one embedded certificate. verifyOnCert checks
 * the content-type, message-digest and optional signing-time attributes before the raw signature
 * check.
 */
package ru.ralvotec.crypto.impl.verifier;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import ru.ZalteVio.JCP.ASN.CertificateExtensions.SubjectKeyIdentifier;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifier;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.IssuerAndSerialNumber;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignedData;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignerIdentifier;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.SignerInfo;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Attribute;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Time;
import ru.ZalteVio.JCP.params.OID;
import ru.ZalteVio.JCP.tools.Array;
import ru.ralvotec.crypto.Util;
import ru.ralvotec.crypto.impl.CMStools;
import ru.ralvotec.crypto.throwable.CMSMessageCertificateException;
import ru.ralvotec.crypto.throwable.CMSMessageContentException;
import ru.ralvotec.crypto.throwable.CMSMessageDigestException;
import ru.ralvotec.crypto.throwable.CMSMessageIncorrectVersionException;
import ru.ralvotec.crypto.throwable.CMSMessageInvalidSignatureException;
import ru.ralvotec.crypto.throwable.CMSMessageOIDNotSupportedException;

public class ZalteVioJCPCMSVerifier {
	
	
	/**
	 * Outcome of one signer check: whether Signature.verify passed, and the signing time from the
	 * signing-time attribute, which stays null when that attribute is absent or there are no
	 * signed attributes.
	 */
	private static class CertSignVerifyResult { 
		private boolean checkSignResult=false;
		private Date signDate = null;

				
		public CertSignVerifyResult() {
			super();
		}
		public boolean isCheckSignResult() {
			return checkSignResult;
		}
		public void setCheckSignResult(boolean checkSignResult) {
			this.checkSignResult = checkSignResult;
		}
		public Date getSignDate() {
			return signDate;
		}
		public void setSignDate(Date signDate) {
			this.signDate = signDate;
		}
			
		
	}
	
    /**
     * Returns one VerifierResult for each certificate that verified some SignerInfo; certificates
     * matching no signer are dropped. The embedded certificates are used only when certs is null.
     * A matched signer with a wrong digest or a failing signature throws instead of being reported
     * as invalid.
     */
    public static VerifierResult[] CMSVerify(byte[] buffer, Certificate[] certs, byte[] data) throws Asn1Exception, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {

        Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(buffer);
        ContentInfo all = new ContentInfo();
        all.decode(asnBuf);

        // Only signed-data content is accepted; anything else is rejected before the cast to
        // SignedData below.
        if (!new OID("1.2.840.113549.1.7.2").eq(all.contentType.value))
            throw new CMSMessageOIDNotSupportedException("Not supported");

        SignedData cms = (SignedData) all.content;


        byte[] text;

        // Attached content takes priority: data is read only for a detached message, so passing
        // data with an attached message has no effect.
        if (cms.encapContentInfo.eContent != null)
            text = cms.encapContentInfo.eContent.value;
        else {
            if (data == null)
                throw new CMSMessageContentException("No content for verify");
            text = data;
        }


        DigestAlgorithmIdentifier digestAlgorithmIdentifier;
        OID digestOid = null;
       
        // Only this single digest OID is accepted; a message that lists other digest algorithms
        // but not this one fails with "Unknown digest".
        digestAlgorithmIdentifier = new DigestAlgorithmIdentifier(new OID("1.2.643.2.2.9").value);

        for (int i = 0; i < cms.digestAlgorithms.elements.length; i++) {
            if (cms.digestAlgorithms.elements[i].algorithm.equals(digestAlgorithmIdentifier.algorithm)) {
                digestOid = new OID(cms.digestAlgorithms.elements[i].algorithm.value);
                break;
            }
        }

        
        if (digestOid == null) throw new CMSMessageDigestException("Unknown digest");
        
        // Kept so that each signer's content-type attribute can be compared with the encapsulated
        // content type.
        OID eContTypeOID=new OID(cms.encapContentInfo.eContentType.value);
        
        if (certs != null) {
        	
        	// res is indexed like certs, while signerVerified is indexed like signerInfos, so a
        	// SignerInfo counts as covered once any certificate verifies it.
        	VerifierResult[] res=new VerifierResult[certs.length];
        	boolean[] signerVerified = new boolean[cms.signerInfos.elements.length];
        	
            // Every certificate is tried against every SignerInfo. For example, with two
            // certificates and one signer, the result for the non-matching certificate keeps
            // signatureValid false and is filtered out at the end.
            for (int i=0; i<certs.length; i++) {
            	
            	// A certificate that is not X.509 fails here with ClassCastException.
            	X509Certificate cert = (X509Certificate) certs[i];
            	
            	res[i]=new VerifierResult(cert);
            	
                for (int j = 0; j < cms.signerInfos.elements.length; j++) {

                    SignerInfo info = cms.signerInfos.elements[j];
                    if (!isSignerCertificate(info.sid, cert))
                        continue;

                    // A matched signer whose digest differs from the accepted one aborts the whole
                    // call.
                    if (!digestOid.equals(new OID(info.digestAlgorithm.algorithm.value)))
                        throw new CMSMessageCertificateException("Not signed on certificate.");
                    res[i].setDigestAlgorithmOid(Util.combine(info.digestAlgorithm.algorithm.value, "."));
                    res[i].setSignKey(info.signature.toString());
                    CertSignVerifyResult checkSignResult = verifyOnCert(cert, cms.signerInfos.elements[j], text,eContTypeOID);
                        
                    if(checkSignResult.isCheckSignResult()){
                    	res[i].setSigningTime(checkSignResult.getSignDate());
                    	res[i].setSignatureValid(true);
                    	signerVerified[j] = true;
                    }
                    else{
                    	// The exception carries the certificate serial number in hexadecimal.
                    	throw new CMSMessageInvalidSignatureException(String.format("Неверная подпись на переданном сертификате S/n [%s]", cert.getSerialNumber().toString(16)));
                    	
                    }
                    
                }
            }
            return signedResults(res, signerVerified);
        }else if (cms.certificates != null) {
        	
        	// Embedded certificates are re-encoded from their ASN.1 form and parsed with
        	// CertificateFactory to obtain a public key and the issuer and serial fields used for
        	// matching.
        	VerifierResult[] res=new VerifierResult[cms.certificates.elements.length];
        	boolean[] signerVerified = new boolean[cms.signerInfos.elements.length];
        	
            for (int i = 0; i < cms.certificates.elements.length; i++) {

                Asn1BerEncodeBuffer encBuf = new Asn1BerEncodeBuffer();

                cms.certificates.elements[i].encode(encBuf);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");


                X509Certificate cert = (X509Certificate) cf.generateCertificate(encBuf.getInputStream());

                res[i]=new VerifierResult(cert);
                
                for (int j = 0; j < cms.signerInfos.elements.length; j++) {

                    SignerInfo info = cms.signerInfos.elements[j];
                    if (!isSignerCertificate(info.sid, cert))
                        continue;

                    if (!digestOid.equals(new OID(info.digestAlgorithm.algorithm.value)))
                        throw new CMSMessageCertificateException("Not signed on certificate.");

                    res[i].setDigestAlgorithmOid(Util.combine(info.digestAlgorithm.algorithm.value, "."));
                    res[i].setSignKey(info.signature.toString());
                    CertSignVerifyResult checkSignResult = verifyOnCert(cert, cms.signerInfos.elements[j], text,eContTypeOID);
                    if(checkSignResult.isCheckSignResult()){
                    	res[i].setSigningTime(checkSignResult.getSignDate());
                    	res[i].setSignatureValid(true);
                    	signerVerified[j] = true;
                    }
                    else{
                    	throw new CMSMessageInvalidSignatureException(String.format("Неверная подпись на сертификате сообщения S/n [%s]", cert.getSerialNumber().toString(16)));
                    	
                    }
                }
            }
            return signedResults(res, signerVerified);
        }else{
        	// Thrown when the caller passes no certificates and the message embeds none.
        	throw new CMSMessageCertificateException("Сертификаты для проверки сообщения не переданы, а само сообщение сертификатов не содержит"); 
        }
    }
    
    /**
     * The certificate that the signer identifier names: by issuer and serial number, or by subject key identifier.
     */
    private static boolean isSignerCertificate(SignerIdentifier sid, X509Certificate cert) throws Asn1Exception, IOException {
        // getExtensionValue returns the extension wrapped in an OCTET STRING, so two decodes are
        // needed: first the outer octet string, then the SubjectKeyIdentifier inside it. A
        // certificate without the extension can never match.
        if (sid.getChoiceID() == SignerIdentifier._SUBJECTKEYIDENTIFIER) {
            byte[] extension = cert.getExtensionValue("2.5.29.14");
            if (extension == null)
                return false;
            Asn1OctetString extensionValue = new Asn1OctetString();
            extensionValue.decode(new Asn1BerDecodeBuffer(extension));
            SubjectKeyIdentifier keyId = new SubjectKeyIdentifier();
            keyId.decode(new Asn1BerDecodeBuffer(extensionValue.value));
            return Arrays.equals(keyId.value, ((SubjectKeyIdentifier) sid.getElement()).value);
        }
        // Otherwise the signer is named by issuer and serial number. The issuer is re-encoded and
        // parsed into an X500Principal so it is compared by principal equality rather than raw
        // bytes, and both fields must match.
        IssuerAndSerialNumber issuerAndSerial = (IssuerAndSerialNumber) sid.getElement();
        Asn1BerEncodeBuffer issuer = new Asn1BerEncodeBuffer();
        issuerAndSerial.issuer.encode(issuer);
        return issuerAndSerial.serialNumber.value.equals(cert.getSerialNumber())
                && new X500Principal(issuer.getMsgCopy()).equals(cert.getIssuerX500Principal());
    }

    /**
     * Only the certificates that signed are reported, and each signer block must have been checked on its certificate.
     */
    private static VerifierResult[] signedResults(VerifierResult[] res, boolean[] signerVerified) {
        // For example, with two SignerInfos and certificates that match only the first, this
        // throws even though the first one verified. A message with no SignerInfos passes this
        // loop and yields an empty array.
        for (boolean verified : signerVerified)
            if (!verified)
                throw new CMSMessageCertificateException("Not signed on certificate.");
        // The returned array can be shorter than the input, because results whose signature was
        // never confirmed are left out.
        return Arrays.stream(res).filter(VerifierResult::isSignatureValid).toArray(VerifierResult[]::new);
    }

    /**
     * With signed attributes, the signature covers their encoding and the content is bound only
     * through the message-digest attribute. Without signed attributes, the signature is checked
     * directly over the content.
     */
    private static CertSignVerifyResult verifyOnCert(X509Certificate cert, SignerInfo info, byte[] text, OID eContentTypeOID) throws NoSuchAlgorithmException, IOException, Asn1Exception, InvalidKeyException, SignatureException {

        CertSignVerifyResult result = new CertSignVerifyResult();
        
        byte[] sign = info.signature.value;
        byte[] data;

        if (info.signedAttrs != null) {
            Attribute[] signAttrElem = info.signedAttrs.elements;

            // проверка элементов атрибута content-type
            Asn1ObjectIdentifier contentTypeOid = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.3").value);
            // If the attribute appears more than once, the loop keeps the last one; the same holds
            // for the message-digest and signing-time searches below.
            Attribute contentTypeAttr = null;
            for (int attrIndex = 0; attrIndex < signAttrElem.length; attrIndex++) {
                Asn1ObjectIdentifier oid = signAttrElem[attrIndex].type;
                if (oid.equals(contentTypeOid)) {
                	contentTypeAttr = signAttrElem[attrIndex];
                }
            }

            if (contentTypeAttr == null)
                throw new CMSMessageContentException("content-type attribute not present");
            // Only the first value of the attribute is compared, and it must equal the
            // encapsulated content type.
            if (!contentTypeAttr.values.elements[0]
                    .equals(new Asn1ObjectIdentifier(eContentTypeOID.value)))
                throw new CMSMessageContentException("content-type attribute OID not equal eContentType OID");


            // проверка элементов атрибута message-digest
            Asn1ObjectIdentifier messageDigestOid = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.4").value);
            Attribute messageDigestAttr = null;
            for (int attrIndex = 0; attrIndex < signAttrElem.length; attrIndex++) {
                Asn1ObjectIdentifier oid = signAttrElem[attrIndex].type;
                if (oid.equals(messageDigestOid)) {
                	messageDigestAttr = signAttrElem[attrIndex];
                }
            }
            if (messageDigestAttr == null)
                throw new CMSMessageDigestException("message-digest attribute not present");
            
            Asn1Type messageDigestValue = messageDigestAttr.values.elements[0];
            // A message-digest value that is not an octet string fails here with
            // ClassCastException.
            Asn1OctetString hash = (Asn1OctetString) messageDigestValue;

            byte[] attrDigest = hash.value;

            // The content digest is recomputed with GOST3411 and compared through hex strings,
            // which amounts to byte-for-byte equality.
            byte[] computedDigest = CMStools.digestm(text, "GOST3411");            
            if (!Array.toHexString(computedDigest)
                    .equals(Array.toHexString(attrDigest)))
                throw new CMSMessageDigestException("message-digest attribute verify failed");
            
            
            // время подписи
            Asn1ObjectIdentifier signTimeOid = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.5").value);
            Attribute signTimeAttr = null;  // содержимое аттрибута
            for (int attrIndex = 0; attrIndex < signAttrElem.length; attrIndex++) {
                Asn1ObjectIdentifier oid = signAttrElem[attrIndex].type;
                if (oid.equals(signTimeOid)) {
                    signTimeAttr = signAttrElem[attrIndex];
                }
            }
            if (signTimeAttr != null) {
            	// Only the UTCTime form is read; these casts throw ClassCastException for any
            	// other form.
            	Time sigTime = (Time)signTimeAttr.values.elements[0];
            	Asn1UTCTime time = (Asn1UTCTime)sigTime.getElement();
                result.setSignDate(time.getTime().getTime());
            }

            
            // The signature is checked over this fresh encoding of the decoded attributes, so it
            // verifies only if the re-encoding reproduces exactly the bytes that were signed.
            Asn1BerEncodeBuffer encBufSignedAttr = new Asn1BerEncodeBuffer();
            info.signedAttrs.encode(encBufSignedAttr);
            data = encBufSignedAttr.getMsgCopy();
        } else
        	data = text;
        
        
        // Needs a provider that registers this algorithm name, otherwise NoSuchAlgorithmException
        // is thrown. initVerify takes the public key from the certificate.
        Signature signature = Signature.getInstance("GOST3411withGOST3410EL");
        signature.initVerify(cert);
        signature.update(data);
        // A mismatch gives false here rather than an exception; the callers turn false into
        // CMSMessageInvalidSignatureException.
        result.setCheckSignResult(signature.verify(sign));
        return result ;
    }
    /**
     * Accepts only version-1 signed-data with plain data content and exactly one embedded
     * certificate, and returns that certificate once the signature checks out. Unlike CMSVerify,
     * caller data here overrides attached content.
     */
    public static Certificate CMSVerifyTest(byte[] data, byte[] signMessage) throws Asn1Exception, IOException, CertificateException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, CMSMessageCertificateException, CMSMessageContentException, CMSMessageDigestException, CMSMessageIncorrectVersionException, CMSMessageInvalidSignatureException, CMSMessageOIDNotSupportedException {
        Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(signMessage);
        ContentInfo all = new ContentInfo();
        all.decode(asnBuf);

        if (!new OID("1.2.840.113549.1.7.2").eq(all.contentType.value))
            throw new CMSMessageOIDNotSupportedException("Not supported");

        SignedData cms = (SignedData) all.content;

        // Message versions other than 1 are rejected.
        if (cms.version.value != 1)
            throw new CMSMessageIncorrectVersionException("Incorrect version");

        // Only plain data is accepted as encapsulated content; nested content types are rejected.
        if (!new OID("1.2.840.113549.1.7.1").eq(cms.encapContentInfo.eContentType.value))
            throw new CMSMessageOIDNotSupportedException("Nested not supported");

        byte[] text = null;

        // Caller data wins over attached content, and "No content" is raised only when neither is
        // present.
        if (data != null)
            text = data;
        else if (cms.encapContentInfo.eContent != null)
            text = cms.encapContentInfo.eContent.value;


        if (text == null)
            throw new CMSMessageContentException("No content");

        
        DigestAlgorithmIdentifier digestAlgorithmIdentifier;
        OID digestOid = null;

        
        digestAlgorithmIdentifier = new DigestAlgorithmIdentifier(new OID("1.2.643.2.2.9").value);

        for (int i = 0; i < cms.digestAlgorithms.elements.length; i++) {
            if (cms.digestAlgorithms.elements[i].algorithm.equals(digestAlgorithmIdentifier.algorithm)) {
                digestOid = new OID(cms.digestAlgorithms.elements[i].algorithm.value);
                break;
            }
        }
        
        
        if (digestOid == null)
            throw new CMSMessageDigestException("Unknown digest");


        int pos = -1;

        if (cms.certificates == null)
            throw new CMSMessageCertificateException("Сообщение не содержит сертификатов, ожидается ровно 1!");

        // Anything other than exactly one certificate is rejected, so pos is always 0 after this
        // check.
        if (cms.certificates.elements.length != 1) {
            throw new CMSMessageCertificateException(String.format("Сообщение содержит [%d] сертификатов, ожидается ровно 1!", cms.certificates.elements.length));
            
        } else {
            pos = 0;
        }

        CertificateFactory cf = CertificateFactory.getInstance("X509");

        Asn1BerEncodeBuffer encBuf = new Asn1BerEncodeBuffer();

        cms.certificates.elements[pos].encode(encBuf);

        byte[] encoded = encBuf.getMsgCopy();

        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(encoded));

        if (pos == -1)
            throw new CMSMessageCertificateException("Not signed on certificate.");


        // The first SignerInfo is taken without isSignerCertificate, so the single certificate is
        // paired with it by position. A message with no SignerInfos fails here with
        // ArrayIndexOutOfBoundsException.
        SignerInfo info = cms.signerInfos.elements[pos];

        // The SignerInfo version must also be 1.
        if (info.version.value != 1)
            throw new CMSMessageIncorrectVersionException("Incorrect version");

        // The signer's digest algorithm must be the same single OID accepted above.
        if (!digestOid.equals(new OID(info.digestAlgorithm.algorithm.value)))
            throw new CMSMessageCertificateException("Not signed on certificate.");

        CertSignVerifyResult checkSignResult = verifyOnCert((X509Certificate) cert, info, text, new OID(cms.encapContentInfo.eContentType.value));

        boolean checkResult = checkSignResult.isCheckSignResult();

        if (!checkResult)
            throw new CMSMessageInvalidSignatureException("Invalid signature.");
        return cert;
    }
    
}
