package ru.ZalteVio.CAdES.revocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.SingleResp;

import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.validation.ocsp.OcspResponseVerifier;
import ru.ZalteVio.CAdES.certchain.CertChainValidator;
import ru.ZalteVio.CAdES.revocation.RevocationCollector;
import ru.ZalteVio.CAdES.online.OcspClient;
import ru.ZalteVio.CAdES.online.OcspRequester;
import ru.ZalteVio.CAdES.certs.CertChainFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtil;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Collects OCSP revocation values for a certificate.
 */
public final class OcspRevocationCollector extends RevocationCollector {

  /** OCSP client. */
  private OcspRequester ocspClient = null;

  /** Certificate chain. */
  private CertificateChainPair certificatePair = null;

  /**
    * This constructor creates an OCSP revocation values collector.
    *
    * @param   provider
    *          The name of security provider.
    */
  public OcspRevocationCollector(String provider,
      String hashAlgorithm,
      java.util.Date startValidationTime,
      java.util.Date endValidationTime,
      CertificateChainPair certificatePair,
      Collection additionalCerts) {

    // Конструктор базового класса.
    super(
        provider,
        hashAlgorithm,
        startValidationTime,
        endValidationTime,
        additionalCerts
    );

    // Проверяемый сертификат и его издатель.
    this.certificatePair = certificatePair;

    // Клиент OCSP.
    this.ocspClient = new OcspClient(hashAlgorithm, provider);

  }

  /**
   * Collect revocation information about chain of certificates.
   * 
   * @param basicOCSPResponses
   *          A set to add new basic OCSP responses.
   *
   * @param  certChain
   *         A collection for a store of certificates for OCSP validation.
   *
   * @return The OCSP information to place into CompleteRevocationRefs.
   *
   * @throws  CAdESException
   *          General error.
   */
  public final OcspListID collectRevocationValues(
      Collection basicOCSPResponses, Collection certChain)
      throws CAdESException {

    // Returns null when the certificate lists no OCSP address or every listed address yields no
    // response; a failed check on any address throws and stops the search.
    JCPLogger.subTrace("Processing of OCSP revocation values.");

    // Построение списка адресов служб OCSP.
    Collection lst =
        AttributeUtil.getOcspUrls(certificatePair.getCertificate());

    // An empty AIA list is not an error: the caller gets null and no response is added to
    // basicOCSPResponses.
    if(lst.size() == 0) {
      JCPLogger.subTrace("AIA list is empty. Unable to call the OCSP services.");
      return null;
    }

    // Результат.
    OcspListID res = null;

    // Последовательный обход присутствующих адресов OCSP.
    Iterator it = lst.iterator();
    // Addresses are tried in order and the loop stops at the first one that produces a response,
    // so at most one response is collected per call.
    while (it.hasNext() && res == null) {
      String urlOcsp = (String)it.next();
      JCPLogger.subTrace("Try to use following url: " + urlOcsp);
      res = buildOcspListId(urlOcsp, basicOCSPResponses,
                certChain);
    }
    return res;

  }

  /**
   * Make OCSPListID.
   *
   * @param  urlOcsp
   *         URL of AIA service from a certificate.
   *
   * @param  basicOCSPResponses
   *         A set to add new basic OCSP responses.
   *
   * @param  certChain
   *         A collection for a store of certificates for OCSP validation.
   *
   * @return An initialized OCSPListID.
   *
   * @throws  CAdESException
   *          General error.
   *
   */
  private OcspListID buildOcspListId(
    String urlOcsp,
    Collection basicOCSPResponses,
    Collection certChain) throws CAdESException {

    // OCSP.
    BasicOCSPResponse basicOCSPResponse = null;

    // Every checked exception from fetching and verifying is rethrown as CAdESException; those
    // already of that type keep their own error code.
    try {

      // needRemoveCerts is true, so the stored response carries no certificates; they go into
      // certChain instead. The current time starts the five-minute retry budget, and the attempt
      // counter starts at zero.
      basicOCSPResponse = fetchOcspResponse(
          urlOcsp,
          true,
          certChain,
          Calendar.getInstance().getTime(), 0l);

    }catch(Exception ex){

      if(ex instanceof CAdESException) throw (CAdESException)ex;
      else throw new CAdESException(ex, CAdESException.ecInternal);

    }

    // Особый случай.
    if(basicOCSPResponse == null) {
        // No response from this address; the caller moves on to the next address.
        return null;
    }

    // Для дополнения.
    basicOCSPResponses.add(basicOCSPResponse);

    // Идентификатор.
    OcspIdentifier ocspIdentifier= new OcspIdentifier(
        basicOCSPResponse.getTbsResponseData().getResponderID(),
        basicOCSPResponse.getTbsResponseData().getProducedAt());

    // Кодирование и хеширование.
    byte[] basicOCSPResponseEncoded;

    // The hash is taken over the response as re-encoded without its certificates, which is the
    // same object added to basicOCSPResponses, so the reference matches the stored value.
    try {
      basicOCSPResponseEncoded = basicOCSPResponse.getEncoded();
    }
    catch (IOException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    }

    // Данные ответа.
    OtherHashAlgAndValue otherHashValue = new OtherHashAlgAndValue(
        new AlgorithmIdentifier(hashAlgorithm),
        new DEROctetString(Utility.computeDigest(
            provider, hashAlgorithm, basicOCSPResponseEncoded)));

    // Идентификатор ответа.
    OcspResponsesID ocspResponsesID = new OcspResponsesID(
        ocspIdentifier,
        new OtherHash(otherHashValue));

    // Результат.
    return new OcspListID(new OcspResponsesID[]{ocspResponsesID});

  }

  /**
   * Get an OCSP response.
   *
   * @param  urlOcsp
   *         URL of AIA service from a certificate.
   *
   * @param  needRemoveCerts
   *         The BasicOCSPResponces will not keep certificates.
   *
   * @param  certChain
   *         A collection for a store of certificates for the OCSP response
   *         validation.
   *
   * @param  startTimestamp
   *         The start timestamp when this calling happens first.
   *
   * @param  numberOfAttemptsByTimestamp
   *         An index number of current attempt.
   *
   * @return A basic OCSP response or null.
   *
   * @throws  CAdESException
   *          General error.
   *
   * @throws  CertificateException
   *          Invalid certificate.
   *
   * @throws  IOException
   *          Input-output operations error.
   *
   * @throws  CRLException
   *          Error of verification of the certificate using the CRL.
   *          
   * @throws  NoSuchProviderException
   *          Error of retrieving of security providers' list.
   *
   * @throws  OCSPException
   *          Error of the OCSP response processing.
   *
   * @throws  InterruptedException
   *          The thread is interrupted, either before or during the activity.
   *
   * @throws  ParseException
   *          The date parsing error.
   *
   */
  private BasicOCSPResponse fetchOcspResponse(
      String urlOcsp,
      boolean needRemoveCerts,
      Collection certChain,
      java.util.Date startTimestamp,
      long numberOfAttemptsByTimestamp) throws CertificateException,
      IOException, CAdESException, CRLException, NoSuchProviderException,
      OCSPException, InterruptedException, ParseException {

      // These are declared outside the retry loop because the verification block after it reads
      // the values left by the last iteration.
      BasicOCSPResponse basicOCSPResponse;
      BasicOCSPResp basicOCSPResp;
      Collection certsFromResponse;
      Collection certCAChain;
      Collection certsFromResponse1;
      Collection certsFromAIA;
      SingleResp sresp;

      // Цикл ожидания ответа, время thisUpdate которого не раньше
      // начала проверки.
      while(true) {

        // Ответ.
        byte[] resp = ocspClient.requestOcspResponse(certificatePair, urlOcsp);

        // Запрос без ответа.
        if(resp == null) return null;

        // Текущий ocsp ответ.
        ASN1InputStream isResp = new ASN1InputStream(resp);
        // Only the first object of the stream is read; anything after it is ignored.
        basicOCSPResponse = BasicOCSPResponse.getInstance(isResp.readObject());
        basicOCSPResp = new BasicOCSPResp(basicOCSPResponse);

        // Сертификаты из ответа в закодированном виде.
        ASN1Sequence certsSequence = basicOCSPResponse.getCerts();

        // Сертификаты, которые вошли в ответ.
        certsFromResponse = new ArrayList();
        certCAChain = new ArrayList();
        // A response with no certificate field is treated as carrying no certificates.
        for(int i = 0; certsSequence != null && i < certsSequence.size(); i++){

          ByteArrayInputStream in = new ByteArrayInputStream(
              certsSequence.getObjectAt(i).getDERObject().getDEREncoded());
          certsFromResponse.add((X509Certificate) CertificateFactory.getInstance("X.509")
              .generateCertificate(in));
        }
        // Набор сертификатов для проверки: дополнительные сертификаты
        // и сертификаты из ответа, которых среди них нет.
        certsFromResponse1 = new ArrayList();
        // Additional certificates come first, and response certificates equal to one of them are
        // dropped, so each certificate appears once in certsFromResponse1.
        certsFromResponse1.addAll(additionalCerts);
        for(Object certObj : certsFromResponse1){
            if (certsFromResponse.contains(certObj)) {
                certsFromResponse.remove(certObj);
            }
        }
        certsFromResponse1.addAll(certsFromResponse);

        // Сертификаты, полученные при построении цепочки.
        certsFromAIA = new ArrayList();
        // Only the first single response is examined; OcspClient returns null unless there is
        // exactly one.
        sresp = new BasicOCSPResp(basicOCSPResponse).getResponses()[0];

        // Время thisUpdate не раньше начала проверки - ответ подходит.
        if(!sresp.getThisUpdate().before(startValidationTime)) break;

        // Следующая попытка.
        numberOfAttemptsByTimestamp++;

        // Время, прошедшее с первой попытки.
        java.util.Date now = Calendar.getInstance().getTime();
        // Retrying is bounded at 300000 ms, or five minutes, measured from the first attempt, not
        // per attempt.
        long delta = now.getTime() - startTimestamp.getTime();
        if(delta > 300000L) {
          throw new CAdESException("Time of call has been exhausted."
              + " Try to sign/enhance again later", CAdESException.
              ecOnlineCallFailed);
        }

        // Расхождение времени начала проверки и времени ответа OCSP.
        java.util.Date ocspUpdateAt = basicOCSPResponse.
            getTbsResponseData().getProducedAt().getDate();
        // If the responder produced the response more than five minutes before the validation
        // start, waiting is treated as hopeless because the clocks disagree. For example, a
        // response produced 2000 ms before the start gives a 2000 ms wait.
        delta = startValidationTime.getTime() - ocspUpdateAt.getTime();
        if(delta > 300000L) {
          throw new CAdESException("TSP and OCSP services' time is out of sync",
            CAdESException.ecOnlineCallFailed);
        }

        // Повторить запрос после ожидания.
        JCPLogger.subTrace("Will try to retrieve an OCSP response again after "
            + delta + " msec.");

        JCPLogger.subTrace("OCSP receive attempts: " + numberOfAttemptsByTimestamp);
        // From the second retry onward, or whenever the gap is negative, the wait is at least
        // 200 ms, so a zero or negative gap does not cause a tight request loop.
        if((numberOfAttemptsByTimestamp > 1l || delta < 0L) && (delta < 200L))
          delta = 200L;
        // The wait equals the gap between validation start and producedAt, so the next response
        // should be produced after the start time.
        Thread.sleep(delta);
      }

      // Проверка ответа выполняется всегда: сертификат службы ищется среди
      // дополнительных сертификатов, сертификатов из ответа и издателя.
      {

        // Идентификатор службы OCSP из ответа.
        ResponderID ocspResponderID = basicOCSPResponse.
            getTbsResponseData().getResponderID();

        // Кандидаты на роль сертификата службы.
        Collection responderCandidates = new ArrayList(certsFromResponse1);
        // The issuer is added as a candidate because a responder may sign with the CA key itself
        // and omit its certificate from the response.
        X509Certificate issuerCertificate =
            certificatePair.getIssuerCertificate();
        if (issuerCertificate != null
            && !responderCandidates.contains(issuerCertificate)) {
          responderCandidates.add(issuerCertificate);
        }

        // Сертификат службы.
        CertChainFinder certFinder = new CertChainFinder(responderCandidates);
        X509Certificate ocspCertificate;
        ocspCertificate = certFinder.findByResponderId(ocspResponderID);

        // Сбой.
        if(ocspCertificate == null) throw new CAdESException(
            "OCSP certificate with name " + ocspResponderID.getName()
            + " is not found in the OCSP response",
            CAdESException.ecSignerCertificateIsNull);

        // Построение цепочки сертификата службы OCSP.
        CertChainValidator certChecker = new CertChainValidator(provider);
        // The responder chain is built from the candidates; certificates fetched over AIA during
        // this step are kept so they can be returned to the caller.
        certChecker.loadChain(Utility.getIssuerSerial(ocspCertificate),
          responderCandidates, true);
        certCAChain = certChecker.getChain();
        certsFromAIA = certChecker.getFetchedCerts();

        // Проверка ответа OCSP.
        OcspResponseVerifier checker = new OcspResponseVerifier(provider, null);

        // Checks run in order: validity window, signature algorithm, single-response status for
        // the signer's certificate, and finally the signature under the responder key. Any failure
        // throws, so nothing reaches certChain or basicOCSPResponses.
        OcspResponseVerifier.checkValidityTime(basicOCSPResp, startValidationTime, endValidationTime);
        checker.checkSignatureAlgorithm(basicOCSPResp);
        checker.checkSingleResponse(ocspCertificate, sresp,
            Collections.singletonList(certificatePair.getCertificate()));
        // Сделать верификацию ответа по ключу на котором оно подписано.
        basicOCSPResp.verify(ocspCertificate.getPublicKey(), provider);

      }

      JCPLogger.subTrace(
          "Length of certificate chain from the OCSP response: " + certCAChain.size());

      // This removes again any response certificate already present among the additional
      // certificates. Only the additional certificates are compared, and the new ones stay, so
      // only new certificates reach certChain.
      for(Object c : additionalCerts){
          if (certsFromResponse.contains(c)) {
              certsFromResponse.remove(c);
          }
      }

      // Добавить сертификаты из ответа и цепочки в общую коллекцию.
      if(certChain != null) {
          certChain.addAll(certsFromResponse);
          certChain.addAll(certsFromAIA);
      }

      // Ответ без сертификатов, если они не нужны.
      return new BasicOCSPResponse(basicOCSPResponse.getTbsResponseData(),
        basicOCSPResponse.getSignatureAlgorithm(), basicOCSPResponse.getSignature(),
          needRemoveCerts ? null : basicOCSPResponse.getCerts());

  }

}
