/*
 * Server-side service for electronic signatures. Listing, deleting and saving signatures go
 * straight to AuditGateway, while exporting and validating do work here. Export fetches the stored
 * signature and its signed data from the gateway and registers each as a temporary file with
 * DeferredFilesManager. Validation decodes the client's Base64 document and fetches the stored
 * detached CMS signature. It then checks them with Bouncy Castle in verifyDetachedSignature and
 * merges the outcome, the signer's certificate properties and the gateway's object differences
 * into one ValidationResult.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.audit.AuditGateway;
import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.audit.model.SignProperty;
import ru.ralvotec.abi.gateway.audit.model.ValidationResult;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.SignRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.server.utils.CryptoUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.server.utils.SignatureVerificationResult;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.util.Base64;

/**
 * Серверный сервис для работы с ЭЦП
 *
 */
@Service
public class SignRpcImpl extends BaseRpcServiceImpl implements SignRpc {

  @Autowired
  private AuditGateway gateway;

  @Autowired
  private DeferredFilesManager deferredFilesManager;

  @Override
  public StimateAsyncResponse<SignInfo[]> getSigns(String id, String objType) {
    return gateway.beginGetSignsInfo(id, objType);
  }

  @Override
  public StimateAsyncResponse<Void> deleteSign(String id, String state, String token) {
    return gateway.beginDeleteSign(id, state, token);
  }

  @Override
  public DeferredFileInfo[] saveSignAndImageAsFiles(String id, String fileName) {
    // Slot 0 holds the signature and slot 1 the signed data; the array is returned only after both
    // files were allocated.
    DeferredFileInfo[] fileInfos = new DeferredFileInfo[2];
    try {
      // The true flag selects the signature bytes; for fileName "doc" the two files are named
      // doc.sgn and doc.dat.
      fileInfos[0] =
          deferredFilesManager.allocateFile(fileName + ".sgn", gateway.getSignOrImageStream(id, true), "application/octet-stream");
      fileInfos[1] = deferredFilesManager.allocateFile(fileName + ".dat", gateway.getSignOrImageStream(id, false), "text/xml");
      return fileInfos;
    } catch (IOException e) {
      // An IOException from either allocation aborts the whole export, so the client never
      // receives a half-filled array.
      throw new RpcException("Ошибка при сохранении ЭЦП", e);
    }
  }

  @Override
  public ValidationResult validateSign(String signId, String objBase64) {
    ValidationResult vr = new ValidationResult();
    try {
      // The document arrives Base64-encoded from the client, while the signature is the stored one
      // fetched by its id.
      byte[] document = Base64.decode(objBase64);
      byte[] sign = gateway.getSignOrImageStream(signId, true);
      // This RpcException is caught by the catch below and rethrown wrapped, so the client sees it
      // with the validation error prefix.
      if (document == null || sign == null) {
        throw new RpcException("Отсутствуют данные для проверки подписи.");
      }

      SignatureVerificationResult signatureVerificationResult = verifyDetachedSignature(document, sign);
      vr.setSignatureValid(signatureVerificationResult.isSignatureValid());
      vr.setSignProperties(signatureVerificationResult.getSignProperties().toArray(new SignProperty[0]));
      // On failure the text comes from verification; it is empty when verify simply returned false
      // without an exception.
      vr.setText(signatureVerificationResult.isSignatureValid() ? "Проверка подписи прошла успешно"
          : signatureVerificationResult.getErrorMessage());
      // Differences are computed by the gateway from the signature id and the client's Base64
      // copy, whether or not the signature verified.
      vr.setDifferences(gateway.getObjectsDifferences(signId, objBase64));

    } catch (Exception ex) {
      // Any failure here, whether in Base64 decoding, gateway calls or verification, reaches the
      // client as one RpcException carrying the original message.
      throw new RpcException("Ошибка при проверке ЭЦП: " + ex.getMessage(), ex);
    }

    return vr;
  }

  /**
   * Checks a detached CMS signature, where the signed content is not embedded and is supplied
   * separately as document. Only the first signer and its first matching certificate are examined.
   * The listed crypto and parsing exceptions do not propagate; they turn into an invalid result
   * with an error message.
   */
  private SignatureVerificationResult verifyDetachedSignature(byte[] document, byte[] sign) {
    boolean isSignatureValid = false;
    List<SignProperty> signProperties = new ArrayList<SignProperty>();
    String errorMessage = "";

    // Registers the Bouncy Castle provider so the "BC" name used below resolves;
    // Security.addProvider leaves things unchanged if that provider is already installed.
    Security.addProvider(new BouncyCastleProvider());

    try {
      // Pairs the supplied content with the signature bytes, so the digest check in verify runs
      // against this exact document.
      CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(document), sign);
      Store store = signedData.getCertificates();
      SignerInformationStore signers = signedData.getSignerInfos();
      @SuppressWarnings("unchecked")
      Collection<SignerInformation> c = signers.getSigners();

      // A signature without signer records yields an invalid result with no properties instead of
      // an exception.
      if (c.isEmpty()) {
        return new SignatureVerificationResult(new ArrayList<SignProperty>(), false, "Нет подписи для проверки");
      }

      // Only the first signer is checked; further signers, if present, are not looked at.
      SignerInformation signer = c.iterator().next();
      @SuppressWarnings("unchecked")
      Collection<X509CertificateHolder> certCollection = store.getMatches(signer.getSID());
      Iterator<X509CertificateHolder> certIt = certCollection.iterator();
      X509CertificateHolder certHolder = certIt.next();

      X509Certificate certFromSignedData = new JcaX509CertificateConverter().setProvider("BC")
          .getCertificate(certHolder);

      // Properties are read before verification, so they are still returned when verification then
      // fails or throws one of the caught exceptions.
      signProperties = CryptoUtils.getSignProperties(signer, certFromSignedData);

      // Verifies the signature with the certificate's public key; a mismatch between content and
      // signed digest surfaces as CMSSignerDigestMismatchException, which is handled below.
      isSignatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build((certFromSignedData)));

    } catch (CMSException | CertificateException | InvalidNameException | NoSuchAlgorithmException | ParseException
        | OperatorCreationException ex) {
      isSignatureValid = false;
      errorMessage = "Ошибка проверки подписи: ";
      // A digest mismatch means the supplied document differs from what was signed, so it gets a
      // dedicated message; other exceptions contribute their own message.
      if (ex instanceof CMSSignerDigestMismatchException) {
        errorMessage += "Оригинал документа не соответствует подписанному.";
      } else {
        errorMessage += ex.getMessage();
      }
    }

    return new SignatureVerificationResult(signProperties, isSignatureValid, errorMessage);
  }

  @Override
  public String saveSign(String objId, String objType, String notes, String objBase64, String signBase64, String token,
      String options) {
    // Passes every argument, including the Base64 object and signature and the options string, to
    // the gateway and returns its result string.
    return gateway.saveSign(objId, objType, notes, objBase64, signBase64, token, options);
  }

}
