package ru.ZalteVio.CAdES.online;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.Decoder;
import ru.ZalteVio.JCP.tools.Encoder;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * This class is needed to generate a timestamp token on RFC3161.
 */
public class TimestampClient {

  /** The URL of time stamp authority (TSA). */
  private final String tsaUrl;

  /** The user login for access to the local TSA. */
  private final String tsaUser;

  /**
   * The user password for
   * access to (the local timestamp accreditation authority) TSA.
   */
  private final String tsaPassword;

  /**
   * Get a timestamp token by using a specified
   * hash algorithm and security provider.
   * 
   * @param message
   *        A message imprint for the timestamp.
   *
   * @param sigProv
   *        The name of security provider.
   *
   * @param sigAlg
   *        The digest algorithm to use.
   *
   * @return A timestamp token.
   * 
   * @throws CAdESException
   *         General API error.          
   */
  public byte[] getTimestampToken(
      byte[] message, String sigProv, String sigAlg)
      throws CAdESException{

 
    // Прозрачность при работе с клиентами.
    JCPLogger.subTrace("Get a timestamp token.");

    // TSP построитель.
    try {

      // Any failure other than a CAdESException is reported as ecInternal.
      TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();

      // Запросить сертификат TSA в ответе.
      requestGenerator.setCertReq(true);

      // TSP запрос.
      JCPLogger.subTrace("Digest algorithm of timestamp request: "
          + sigAlg + ", provider: " + sigProv);
      // The current time in milliseconds serves as the request nonce.
      TimeStampRequest mTspRequest = requestGenerator.generate(sigAlg, message, BigInteger.
        valueOf(System.currentTimeMillis()));
      byte[] mTspResponse = postTimestampRequest(mTspRequest.getEncoded());

      // Ответ-чтение.
      // Кодирование base64 уже снято при получении ответа.
      TimeStampResponse mTspTokenResponse = new TimeStampResponse(mTspResponse);

      // Разбор данных.
      PKIFailureInfo failure = mTspTokenResponse.getFailInfo();
      // A missing failure info counts as zero, meaning no failure bits are set.
      int value = (failure == null) ? 0 : failure.intValue();
      if(value !=0) {
        throw new CAdESException("Invalid TSA response code from " +
            tsaUrl + " : " + String.valueOf(value),CAdESException.ecOnlineCallFailed);
      }

      // Токен.
      TimeStampToken mTspToken = mTspTokenResponse.getTimeStampToken();
      if (mTspToken == null) {
        throw new CAdESException("TSA failed to return timestamp token from " +
            tsaUrl + " : " + mTspTokenResponse.getStatusString(),
            CAdESException.ecOnlineCallFailed);
      }
      // The result is not used.
      mTspToken.getTimeStampInfo();

      // Закодированный токен.
      return mTspToken.getEncoded();

    }catch(Exception e){

      // Обобщение.
      if(e instanceof CAdESException) throw (CAdESException)e;
      throw new CAdESException(e, CAdESException.ecInternal);

    }

  }

  /**
   * This constructor creates a TSA client, by using the parameters.
   *
   * @param   url
   *          The URL of time stamp authority (TSA).
   */
  public TimestampClient(String url) {
    // No credentials are set, so no Authorization header is sent.
    this(url, null, null);
  }

  public TimestampClient(String url, String currentUser, String currentPwd) {

      JCPLogger.subEnter();

      // Прозрачность при работе с клиентами.
      JCPLogger.subTrace("Initializing of TSA client.");

      // The credential arguments are stored; when a user name is given, Basic authentication
      // is used for requests to the TSA.
      tsaUrl = url;

      // Учетные данные для доступа к TSA.
      tsaUser = currentUser;
      tsaPassword = currentPwd;

      JCPLogger.subExit();

  }

  /**
   * Connect to the TSA service to get a valid timestamp token.
   *
   * @param   request
   *          The encoded timestamp request.
   *
   * @return  The encoded timestamp response.
   *
   * @throws  Exception
   *          General error.
   */
  protected byte[] postTimestampRequest(byte[] request) throws Exception {

    // Сбор данных для отладки.
    JCPLogger.subTrace("Calling to TSA service: " + tsaUrl);
    URL url = new URL(tsaUrl);
    URLConnection tsaConnection;
    tsaConnection = url.openConnection();
    tsaConnection.setDoInput(true);
    tsaConnection.setDoOutput(true);
    tsaConnection.setUseCaches(false);
    tsaConnection.setRequestProperty("Content-Type",
            "application/timestamp-query");
    tsaConnection.setRequestProperty("Content-Transfer-Encoding", "binary");

    // Проверка.
    if (tsaUser != null && !tsaUser.equals("")) {

      JCPLogger.subTrace("TSA user authentication: " + tsaUser);

      String userpassword = tsaUser  + ":" + tsaPassword;
      Encoder enc = new Encoder();
      String encodedAuthorization = enc.encode(userpassword.getBytes());
      tsaConnection.setRequestProperty("Authorization", "Basic "
                    + encodedAuthorization);
    }

    // Общение с сервером.
    OutputStream out = tsaConnection.getOutputStream();
    out.write(request);
    out.close();

    InputStream in = tsaConnection.getInputStream();
    int len = 0;
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    try {
      while ((len = in.read(buf, 0, buf.length)) >= 0) byteOut.write(buf, 0, len);
    } finally {
      in.close();
    }
    byte[] respBytes = byteOut.toByteArray();
    String encoding = tsaConnection.getContentEncoding();
    // Some servers return the response base64-encoded and say so in Content-Encoding; it is
    // decoded so the caller always receives DER.
    if (encoding != null && encoding.equalsIgnoreCase("base64")) {
      Decoder decoder = new Decoder();
      respBytes = decoder.decodeBuffer(new String(respBytes));
    }
    return respBytes;

  }

}
