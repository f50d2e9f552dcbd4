/*
 * Checks a signature against its data by detecting the format with Util.getSignType, then sending
 * it to the CMS or CAdES path, or rejecting it. Each file, hex-string and stream overload turns
 * its inputs into bytes and ends in the four-argument byte[] verifySign. The CMS and XML paths
 * need the crypto context inherited from TrustedStoreUsingContextJCPImpl to be open. They then
 * check the signature, the certificate dates and the chain to a trust root, in that order. A flag
 * on SignVerificationResult2 is set only once its step passes, so the first failure leaves the
 * later flags unset and puts its message into the error description.
 */
package ru.ralvotec.crypto.impl.verifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESSigner;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.Array;
import ru.ralvotec.crypto.SignType;
import ru.ralvotec.crypto.SignVerificationResult2;
import ru.ralvotec.crypto.Util;
import ru.ralvotec.crypto.Verifier;
import ru.ralvotec.crypto.impl.TrustedStoreUsingContextJCPImpl;
import ru.ralvotec.crypto.impl.verifier.signer.CAdESBESSigner;
import ru.ralvotec.crypto.impl.verifier.signer.CAdESXLongType1Signer;
import ru.ralvotec.crypto.impl.verifier.signer.CMSSigner;
import ru.ralvotec.crypto.impl.verifier.signer.XMLSigner;
import ru.ralvotec.crypto.throwable.CryptoJCPException;
import ru.ralvotec.util.StringUtils;

/**
 * Verifies CMS, CAdES and XMLDSig signatures with the ZalteVio JCP and CAdES APIs and reports the
 * outcome as a SignVerificationResult2 instead of throwing, except for unknown or XMLDSig formats
 * in verifySign.
 */
public class ZalteVioJCPVerifier extends TrustedStoreUsingContextJCPImpl implements Verifier {
		
	/**
	 * Expects exactly one CMS signer and checks only the signature and the certificate dates. It
	 * builds no chain, never sets the chain flag and skips the context check; any other exception
	 * becomes the error description.
	 */
	@Override
	public SignVerificationResult2 simpleVerificationCMSSignature(byte[] data, byte[] sign) {
		SignVerificationResult2 res = new SignVerificationResult2(SignType.CMS);
		try {
			VerifierResult[] verRes = ZalteVioJCPCMSVerifier.CMSVerify(sign, null, data);
			// Zero or several results stop here. For example, two results give the "[2]" message,
			// and the signature is not marked valid.
			if (verRes.length != 1) {
				res.setErrorDescription(String.format("Количество подписей сообщения [%d], ожидается одна подпись!", verRes.length));
				return res;
			}
			// The flag comes from CMSVerify returning one result without throwing;
			// verRes[0].isSignatureValid() is not read.
			res.setSignatureValid(true);
			CMSSigner signer = new CMSSigner();
			signer.setSignedTimeFromOID(verRes[0].getSigningTime());
			
			// A date failure only clears certificateValid. The signer is still added below, and
			// the description still ends empty.
			try {
				verRes[0].getVerificationCertificate().checkValidity();
				res.setCertificateValid(true);
			}
			catch (CertificateExpiredException | CertificateNotYetValidException ex) {
				res.setCertificateValid(false);
			}
			signer.setCertificate(verRes[0].getVerificationCertificate());
			signer.setDigestAlgorithmOid(verRes[0].getDigestAlgorithmOid());
			signer.setSignKey(verRes[0].getSignKey());
			res.getSigners().add(signer);
			res.setErrorDescription("");
		}
		catch (Exception e) {
			res.setErrorDescription(e.getMessage());
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Full CMS check used by verifySign. After the signature it also checks the certificate dates
	 * and the chain to a trust root.
	 */
	private SignVerificationResult2 verifyCMSSign(byte[] data, byte[] sign) {
		// Runs outside the try, so whatever it throws reaches the caller instead of becoming an
		// error description.
		checkOpenedCryptoContext();
		SignVerificationResult2 res = new SignVerificationResult2(SignType.CMS);
		try {
			VerifierResult[] verRes = ZalteVioJCPCMSVerifier.CMSVerify(sign, null, data);
			if (verRes.length != 1) {
				res.setErrorDescription(
						String.format("Количество подписей сообщения [%d], ожидается одна подпись!", verRes.length));
				return res;
			}
			// The signer is added before the certificate checks, so a later failure still returns
			// one signer with its signing time.
			res.getSigners().add(new CMSSigner());
			res.setSignatureValid(true);
			
			((CMSSigner) res.getSigners().get(0)).setSignedTimeFromOID(verRes[0].getSigningTime());
			
			// A date failure here falls to the generic catch. certificateValid and the chain flag
			// stay unset, and the certificate is never attached to the signer.
			verRes[0].getVerificationCertificate().checkValidity();
			res.setCertificateValid(true);
			// The chain is checked through the inherited checkCertificateChain. The common name of
			// the certificate it returns is stored on the signer as the root subject CN.
			res.getSigners().get(0).setCertificate(verRes[0].getVerificationCertificate());
			((CMSSigner) res.getSigners().get(0))
					.setTroostRootSubjectCN(Util.getSubjectCommonName(checkCertificateChain(verRes[0].getVerificationCertificate(), false)));
			res.setCertificateChainValid(true);
			res.setErrorDescription("");
		} catch (CertPathBuilderException e) {
			res.setErrorDescription(String.format("Ошибка при построении цепочки сертификатов [%s]", e.getMessage()));
		} catch (CertPathValidatorException e) {
			res.setErrorDescription(String.format("Ошибка при проверке цепочки сертификатов [%s]", e.getMessage()));
		} catch (Exception e) {
			res.setErrorDescription(e.getMessage());
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Passes the caller's certificates and CRLs to verifyCAdES, with no context check. On success
	 * all three flags are set together.
	 */
	private SignVerificationResult2 verifyCAdESSign(byte[] data, byte[] sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) {
		SignVerificationResult2 verifyResult = new SignVerificationResult2(SignType.CAdES);
		CAdESSignature cadesSignature = null;
		try {
			cadesSignature = ZalteVioJCPCAdESVerifier.verifyCAdES(data, sign, certificates, crls);
			verifyResult.getSigners().addAll(getCadesSigners(cadesSignature.getCAdESSignerInfos()));
			verifyResult.setSignatureValid(true);			
			verifyResult.setCertificateValid(true);
			verifyResult.setCertificateChainValid(true);
			verifyResult.setErrorDescription("");
		} catch (CAdESException ex) {
			String errorDescr = String.format("Ошибка проверки подписи [%s]", ex.getMessage());
			try {
				// verification failed, still collect the signers without checks
				cadesSignature = new CAdESSignature(sign, data, null);
				verifyResult.getSigners().addAll(getCadesSigners(cadesSignature.getCAdESSignerInfos()));
			}
			catch (Exception e) {
				// Appends the parse error, so the description keeps both messages.
				errorDescr += String.format(". Ошибка добавления подписантов [%s]", e.getMessage());
			}
			verifyResult.setErrorDescription(errorDescr);
		}
		catch (Exception ex) {
			verifyResult.setErrorDescription(ex.getMessage());
			ex.printStackTrace();
			return verifyResult;
		}				
		return verifyResult;
	}

	/**
	 * Unknown and XMLDSig formats throw CryptoJCPException instead of returning a result. The CMS
	 * path ignores certificates and crls.
	 */
	@Override
	public SignVerificationResult2 verifySign(byte[] data, byte[] sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) {
		switch (Util.getSignType(data, sign)) {
		case Unknown:
			throw new CryptoJCPException("Неизвестный формат подписи.");
		case CMS:
			return verifyCMSSign(data, sign);
		case XMLDSig:
			throw new CryptoJCPException("Формат подписи XMLDSig не поддерживается.");		
		case CAdES:
			return verifyCAdESSign(data, sign, certificates, crls);
		}
		// Reached only for a SignType constant the switch does not list. A null type would already
		// throw NullPointerException at the switch.
		return new SignVerificationResult2(SignType.Unknown);
	}

	@Override
	public SignVerificationResult2 verifySign(File data, File sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) throws IOException {		
		return verifySign(Array.readFile(data), Array.readFile(sign), certificates, crls);
	}

	/**
	 * The data string is encoded with the platform default charset by getBytes(), and the sign
	 * string is parsed as hex.
	 */
	@Override
	public SignVerificationResult2 verifySign(String data, String sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) {				
		return verifySign(data.getBytes(), StringUtils.hexStringToByteArray(sign), certificates, crls);
	}

	/**
	 * Both streams are read fully into memory and are not closed here, so closing them is left to
	 * the caller.
	 */
	@Override
	public SignVerificationResult2 verifySign(InputStream data, InputStream sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) throws IOException {
		return verifySign(IOUtils.toByteArray(data), IOUtils.toByteArray(sign), certificates, crls);
	}

	@Override
	public SignVerificationResult2 verifySign(File dataFile, String sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) throws IOException {
		return verifySign(Array.readFile(dataFile), StringUtils.hexStringToByteArray(sign), certificates, crls);
	}

	@Override
	public SignVerificationResult2 verifySign(byte[] data, String sign, Collection<X509Certificate> certificates, Collection<X509CRL> crls) {
		return verifySign(data, StringUtils.hexStringToByteArray(sign), certificates, crls);
	}	

	/**
	 * Passes null certificates and CRLs, so the CAdES path gets no extra material.
	 */
	@Override
	public SignVerificationResult2 verifySign(byte[] data, byte[] sign) {
		return verifySign(data, sign, null, null);
	}

	@Override
	public SignVerificationResult2 verifySign(File data, File sign) throws IOException {
		return verifySign(Array.readFile(data), Array.readFile(sign));
	}

	@Override
	public SignVerificationResult2 verifySign(String data, String sign) {
		return verifySign(data.getBytes(), StringUtils.hexStringToByteArray(sign), null, null);
	}

	@Override
	public SignVerificationResult2 verifySign(InputStream data, InputStream sign) throws IOException {
		return verifySign(IOUtils.toByteArray(data), IOUtils.toByteArray(sign));
	}

	@Override
	public SignVerificationResult2 verifySign(File dataFile, String sign) throws IOException {
		return verifySign(Array.readFile(dataFile), StringUtils.hexStringToByteArray(sign));
	}

	@Override
	public SignVerificationResult2 verifySign(byte[] data, String sign) {
		return verifySign(data, StringUtils.hexStringToByteArray(sign));
	}
	
	/**
	 * Adds the XMLSigner before verifying, so a failure still returns one signer without a
	 * certificate. signatureValid comes from verRes, so a false value still goes on to the
	 * certificate and chain checks, which can then set their flags.
	 */
	@Override
	public SignVerificationResult2 verifySign(InputStream signedXML)
			throws UnsupportedEncodingException, CertificateException,
			javax.xml.soap.SOAPException, javax.xml.transform.TransformerException,
			org.apache.ws.security.WSSecurityException, javax.xml.crypto.dsig.XMLSignatureException,
			javax.xml.crypto.MarshalException {
		// Outside the try, so a closed context reaches the caller as an exception.
		checkOpenedCryptoContext();
		SignVerificationResult2 result = new SignVerificationResult2(SignType.XMLDSig);
		try {
			result.getSigners().add(new XMLSigner());			
			VerifierResult verRes = ZalteVioJCPXMLVerifier.verifyXML(signedXML);
			result.setSignatureValid(verRes.isSignatureValid());
			verRes.getVerificationCertificate().checkValidity();
			result.setCertificateValid(true);			
			result.getSigners().get(0).setCertificate(verRes.getVerificationCertificate());
			((XMLSigner) result.getSigners().get(0)).setTroostRootSubjectCN(
					Util.getSubjectCommonName(checkCertificateChain(verRes.getVerificationCertificate(), false)));
			result.setCertificateChainValid(true);
			result.setErrorDescription("");
		} catch (CertPathBuilderException e) {
			result.setErrorDescription(String.format("Ошибка при построении цепочки сертификатов [%s]", e.getMessage()));
		} catch (CertPathValidatorException e) {
			result.setErrorDescription(String.format("Ошибка при проверке цепочки сертификатов [%s]", e.getMessage()));
		} catch (Exception e) {
			result.setErrorDescription(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public SignVerificationResult2 verifySign(String signedXML) throws UnsupportedEncodingException,
			CertificateException, javax.xml.soap.SOAPException, javax.xml.transform.TransformerException,
			org.apache.ws.security.WSSecurityException, javax.xml.crypto.dsig.XMLSignatureException,
			javax.xml.crypto.MarshalException {
		// StringUtils turns the XML string into a stream before the stream overload verifies it.
		return verifySign(StringUtils.toInputStream(signedXML));
	}
	
	/**
	 * Maps each API signer to a local one by type. CAdES-BES gets a plain signer, and X Long Type
	 * 1 also copies the generation time of each timestamp present. Any other type throws and
	 * discards the whole list.
	 */
	private List<ru.ralvotec.crypto.impl.verifier.signer.CAdESSigner> getCadesSigners(CAdESSigner[] cadesSigners) {
		List<ru.ralvotec.crypto.impl.verifier.signer.CAdESSigner> signers = new ArrayList<>();
		for (CAdESSigner cadesSigner : cadesSigners) {
			ru.ralvotec.crypto.impl.verifier.signer.CAdESSigner signer = null;
			if (cadesSigner.getSignatureType() == CAdESType.CAdES_BES) {
				signer = new CAdESBESSigner();
			}
			else if (cadesSigner.getSignatureType() == CAdESType.CAdES_X_Long_Type_1) {
				signer = new CAdESXLongType1Signer();
				// Either timestamp token may be missing; its time is then left unset instead of
				// failing.
				if (cadesSigner.getSignatureTimestampToken() != null)
					((CAdESXLongType1Signer)signer).setSignatureTimestamp(cadesSigner.getSignatureTimestampToken().getTimeStampInfo().getGenTime());
				if (cadesSigner.getCAdESCTimestampToken() != null)
					((CAdESXLongType1Signer)signer).setCadesCTimestamp(cadesSigner.getCAdESCTimestampToken().getTimeStampInfo().getGenTime());
			}
			else
				throw new CryptoJCPException(String.format("Неподдерживаемый тип подписи: %d", cadesSigner.getSignatureType()));

			// Only the two handled types reach this line, so signer is never null here.
			signer.setCadesType(cadesSigner.getSignatureType());
			signer.setCertificate(cadesSigner.getSignerCertificate());				
			signers.add(signer);

		}		
		return signers;
	}

}
