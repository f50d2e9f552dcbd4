/*
 * Server side of CertificateRest. getCertificateAttributes loads an uploaded file, parses it as
 * X.509 first as raw bytes and then as Base64-decoded bytes, and returns the extracted attributes;
 * on any failure it returns one shared empty CertificateAttributes. validateCertificateUser reads
 * the certificate stamp from the user's attributes and flags a violation when a stored details
 * record with that stamp belongs to someone else.
 */
package ru.ralvotec.abi.modules.security.certificate.rest.impl;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.naming.InvalidNameException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.gwt.client.validation.ConstraintViolation;
import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateAttributes;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.certificate.rest.CertificateRest;
import ru.ralvotec.abi.modules.security.certificate.util.CryptoUtils;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.common.shared.util.Lists;

@RestController
public class CertificateRestImpl implements CertificateRest {

  private static final Logger log = LoggerFactory.getLogger(CertificateRestImpl.class);

  private static final String CERTIFICATE_PARSE_ERROR_MESSAGE = "Ошибка парсинга сертификата из файла.";

  /**
   * This single instance is returned on each failure path, so every such response shares the same
   * object.
   */
  private static final CertificateAttributes EMPTY_CERTIFICATE_ATTRIBUTES = new CertificateAttributes();

  @Autowired
  private DeferredFilesManager deferredFilesManager;

  @Autowired
  private CertificateUserAuthnDetailsRepository detailsRepository;

  @Override
  public Future<CertificateAttributes> getCertificateAttributes(String deferredId) {
    // A null or empty id returns at once, without asking the file manager.
    if (Strings.isNullOrEmpty(deferredId)) {
      return Future.of(EMPTY_CERTIFICATE_ATTRIBUTES);
    }
    try {
      // A missing file or a read error lands in the outer catch and ends in the empty result.
      final byte[] sourceCertificate = deferredFilesManager.getContent(deferredId);

      final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      X509Certificate certificate;
      try {
        final ByteArrayInputStream certificateStream = new ByteArrayInputStream(sourceCertificate);
        certificate = (X509Certificate) certificateFactory.generateCertificate(certificateStream);
        // createCertificateAttributes can throw InvalidNameException or NoSuchAlgorithmException.
        // The inner catch does not handle these, so the outer catch does.
        return Future.of(createCertificateAttributes(certificate));
      }
      catch (CertificateException e) {
        // Not a DER/PEM certificate, retry as Base64-encoded content
        try {
          // The basic decoder throws IllegalArgumentException for characters outside the Base64
          // alphabet. The catch below handles it.
          final byte[] decodedSourceCertificate = Base64.getDecoder().decode(sourceCertificate);
          final ByteArrayInputStream certificateStream = new ByteArrayInputStream(decodedSourceCertificate);
          certificate = (X509Certificate) certificateFactory.generateCertificate(certificateStream);
          return Future.of(createCertificateAttributes(certificate));
        }
        catch (CertificateException | IllegalArgumentException e2) {
          log.warn(CERTIFICATE_PARSE_ERROR_MESSAGE, e);
          return Future.of(EMPTY_CERTIFICATE_ATTRIBUTES);
        }
      }
    }
    catch (DeferredFileNotFoundException | IOException | CertificateException | InvalidNameException | NoSuchAlgorithmException e) {
      log.warn(CERTIFICATE_PARSE_ERROR_MESSAGE, e);
    }
    // Reached only when the outer catch has run.
    return Future.of(EMPTY_CERTIFICATE_ATTRIBUTES);
  }

  @Override
  public Future<ValidationResult> validateCertificateUser(WorkspaceUserDetails user) {
    final ValidationResult result = new ValidationResult();
    // With no stamp, the method reports a single violation and skips the repository lookup.
    if (Strings.isNullOrEmpty(user.getAttribute("certificate.stamp"))) {
      result.addConstraintViolation(new ConstraintViolation("certificate.stamp", "Необходимо выбрать сертификат"));
      return Future.of(result);
    }
    final List<CertificateUserAuthnDetailsEntity> users = detailsRepository.findByCertificateStamp(user.getAttribute("certificate.stamp"));
    // No stored record with this stamp means the result is returned with no violations.
    if (!Lists.isNullOrEmpty(users)) {
      final String idStr = user.getId("certificate");

      // Valid only when the edited record's id equals that of the first match. Example: idStr "5"
      // with a match id of 5 is valid, while null or "-1" is invalid whenever a match exists. A
      // non-numeric id throws NumberFormatException out of this method.
      final boolean valid = idStr != null && !"-1".equals(idStr) && Objects.equals(users.get(0).getId(), Integer.parseInt(idStr));

      if (!valid) {
        // Only the first matching record's owner appears in the message.
        final String userName = users.get(0).getUser().getName();
        final String userId = users.get(0).getUser().getId().toString();
        result.addConstraintViolation(new ConstraintViolation("certificate.stamp", "Необходимо выбрать другой сертификат. Выбранный сертификат указан у пользователя \"" + userName + "\" [id=" + userId + "]"));
      }
    }

    return Future.of(result);
  }

  private CertificateAttributes createCertificateAttributes(X509Certificate certificate) throws InvalidNameException, NoSuchAlgorithmException, CertificateEncodingException {
    final CertificateAttributes certificateAttributes = new CertificateAttributes();

    // toByteArray gives big-endian two's-complement bytes, so a serial whose top bit is set gets a
    // leading zero byte before hex encoding.
    certificateAttributes.setSerialNumber(CryptoUtils.encodeHexString(certificate.getSerialNumber().toByteArray()));
    certificateAttributes.setSubject(certificate.getSubjectDN().getName());
    // The short forms hold only the CN attribute of the subject and issuer names, found by
    // CryptoUtils.
    certificateAttributes.setSubjectShort(CryptoUtils.getSubjectAttribute(certificate, "CN"));
    certificateAttributes.setIssuer(certificate.getIssuerDN().getName());
    certificateAttributes.setIssuerShort(CryptoUtils.getIssuerAttribute(certificate, "CN"));
    certificateAttributes.setNotBefore(certificate.getNotBefore());
    certificateAttributes.setNotAfter(certificate.getNotAfter());
    // This stamp is the kind of value validateCertificateUser matches against stored records.
    certificateAttributes.setStamp(CryptoUtils.getCertificateStamp(certificate));

    return certificateAttributes;
  }

}
