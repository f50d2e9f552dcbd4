package ru.ZalteVio.CAdES.online;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Request an OCSP response.
 */
public final class OcspClient implements OcspRequester {

  /**
   * Seeded with the current time and incremented for each nonce, so two nonces in the same
   * millisecond still differ. It is not synchronized.
   */
  private static long REQUESTERS_COUNT = System.currentTimeMillis();

  /** Hash algorithm to use.*/
  private String hashAlgorithm = null;

  /** An used security provider.*/
  private String provider = null;

  /**
   * This constructor creates an OCSP client.
   *
   * @param   algorithm
   *          The hash algorithm.
   *
   * @param   provider
   *          The name of security provider.
   */
  public OcspClient(String algorithm, String provider) {

      JCPLogger.subEnter();

      JCPLogger.subTrace("Initializing of OCSP client.");

      this.hashAlgorithm = algorithm;
      this.provider = provider;

      JCPLogger.subExit();
  }

  /**
   * Generate a new nonce to be used in the OCSP request.
   */
  private byte[] generateNonce() {

      MessageDigest digest;

      try {
          // An unavailable algorithm or provider becomes an unchecked exception, which
          // requestOcspResponse catches and logs, returning null.
          JCPLogger.subTrace("Compute a document identifier by using " +
                  hashAlgorithm + " of " + provider);
          digest = MessageDigest.getInstance(hashAlgorithm, provider);
      }
      catch (Exception e) {
          JCPLogger.fatal(e.getMessage());
          throw new IllegalArgumentException(e);
      }

      // The hash input combines time, free memory and the counter; only uniqueness matters, not
      // secrecy.
      return  digest.digest(String.
          valueOf(System.currentTimeMillis()
          + "+" + Runtime.getRuntime().freeMemory() + "+"
          + REQUESTERS_COUNT++
          ).getBytes());

  }

  /**
   * Request an OCSP response for the given certificate chain.
   * 
   * @param certificateChain
   *        The certificate and its issuer's certificate.
   *
   * @param aia
   *        AIA to get an OCSP response.
   *
   * @return The encoded basic OCSP response or null.
   *
   * @throws CAdESException
   *         General API error.          
   */
  @Override
  public final byte[] requestOcspResponse(
      CertificateChainPair certificateChain, 
      String aia) 
      throws CAdESException {

    // Only CAdESException codes other than ecOnlineCallFailed leave this method. Network, parse
    // and HTTP or status failures are logged or swallowed and produce null, so the caller tries
    // the next address.
    try {

        // Сертификаты из цепи.
        X509Certificate cert = certificateChain.getCertificate();
        X509Certificate issuerCert = certificateChain.getIssuerCertificate();

        // Проверка.
        if (cert == null || issuerCert == null) {
            // Without an issuer no CertificateID can be built, so no request is made.
            JCPLogger.subTrace("Verifiable or root certificate is null.");
            return null;
        }

        // Адрес не указан?
        if(aia == null){

          // Адреса из сертификата.
          Collection lst =
              AttributeUtil.getOcspUrls(cert);

          // Не указан.
          if(lst.size() == 0) aia = null;

          // Берем первый.
          else {

            // Выбор.
            Iterator it = lst.iterator();
            // When no address is given, only the first AIA address is tried here.
            aia = (String)it.next();
          }

        }

        // Без URL.
        if(aia == null){
          JCPLogger.subTrace("AIA url is null.");
          return null;
        }

        // Номер сертификата.
        BigInteger serialNumber = cert.getSerialNumber();

        // Generate the id for the certificate.
        JCPLogger.subTrace("Generate a certificate identifier by using " +
                 hashAlgorithm + " of " + provider);
        // The identifier hashes the issuer name and key with the configured algorithm, so the
        // responder has to support that hash.
        CertificateID gostId = Utility.toGostCertificateId(
            new CertificateID(hashAlgorithm, issuerCert, serialNumber, provider));

        // OCSP запрос с номером сертификата.
        OCSPReqGenerator gen = new OCSPReqGenerator();
        gen.addRequest(gostId);

        // Make a nonce extension.
        Vector oids = new Vector();
        Vector values = new Vector();
        oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        
        // В nonce используются первые 8 байт хеша.
        byte[] rqst = generateNonce();
        // Assumes the digest is at least 8 bytes long.
        byte[] rqstActual = Arrays.copyOfRange(rqst, 0,8);
        // The nonce is wrapped twice: the extension value holds the DER encoding of an OCTET
        // STRING containing the 8 bytes.
        values.add(new X509Extension(false, new
            DEROctetString(new DEROctetString(rqstActual).getEncoded())));

        // Добавить расширения запроса.
        gen.setRequestExtensions(new X509Extensions(oids, values));

        // Формирование OCSP запроса.
        OCSPReq req = gen.generate();
        byte[] data = req.getEncoded();

        // Вызов OCSP.
        URL url = new URL(aia);
        JCPLogger.subTrace("Calling to OCSP service: " + aia);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept","application/ocsp-response");
  
        // Отослать сами данные.
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        DataOutputStream dataOut = new DataOutputStream(
          new BufferedOutputStream(out));
        dataOut.write(data);
        dataOut.flush();
        dataOut.close();

        // Проверка кода HTTP-ответа.
        if (con.getResponseCode() / 100 != 2) {
            throw new CAdESException("Invalid HTTP response: " +
                con.getResponseCode(), CAdESException.ecOnlineCallFailed);
        }

        // Инициализировать ответ.
        InputStream in = null;
        OCSPResp ocspResp;
        try {
            in = (InputStream) con.getContent();

            // Попытка создать OCSP ответ.
            ocspResp = new OCSPResp(in);
        } finally {
            if (in != null) in.close();
            con.disconnect();
        }
        // Zero is the successful OCSP response status; any other status is treated as a failed
        // call.
        if (ocspResp.getStatus() != 0) {
            throw new CAdESException("Invalid status: " + ocspResp.getStatus(),
                CAdESException.ecOnlineCallFailed);
        }

        // Основное содержание ответа.
        BasicOCSPResp brep = (BasicOCSPResp)ocspResp.getResponseObject();

        // Ожидается ровно один ответ.
        if(brep == null) return null;
        SingleResp[] responses = brep.getResponses();
        // Exactly one single response is required because only one certificate was requested; the
        // collector reads index 0.
        if(responses.length != 1) return null;

        // Итоговое содержание ответа.
        SingleResp resp = responses[0];
        Object status = resp.getCertStatus();
        BigInteger returnedSerial = cert.getSerialNumber();

        // Статусы.
        if (status != CertificateStatus.GOOD) {

          // REVOKED and UNKNOWN throw with their own codes, which are not ecOnlineCallFailed, so
          // they reach the caller instead of causing another address to be tried.
          if (status instanceof RevokedStatus) {
              throw new CAdESException("OCSP status of certificate: sn " +
                      returnedSerial.toString(16) + ", subject " +
                      cert.getSubjectDN() + " is REVOKED",
                      CAdESException.ecRevocationCertificateStatusIsRevoked);
          }
          else {
              throw new CAdESException("OCSP status of certificate: sn " +
                      returnedSerial.toString(16) + ", subject " +
                      cert.getSubjectDN() + " is UNKNOWN",
                      CAdESException.ecRevocationCertificateStatusIsUnknown);
          }

        }

        // Закодированный ответ.
        return brep.getEncoded();

    }catch(Exception e){

        if(e instanceof CAdESException){

            // Сбой вызова службы не является ошибкой.
            CAdESException ee = (CAdESException)e;
            if(!ee.getErrorCode().equals(CAdESException.ecOnlineCallFailed)) throw ee;

        }else JCPLogger.error(e);

    }

    return null;

  }

}
