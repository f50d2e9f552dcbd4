/*
 * Turns a gateway request into one HTTP call to an estimate server and returns the response body.
 * invoke builds the path from the first two arguments and splits the optional third argument (JSON
 * members without the outer braces) into query parameters or a POST body. The host comes from the
 * session's StimWebSrv value or else from the properties, and the call goes through a single
 * pooled HttpClient. beginSession and endSession bracket work on a session id with a one-permit
 * semaphore held in an expiring cache, and releaseSession drops that semaphore. afterPropertiesSet
 * must run before invoke, since it is what creates the HttpClient.
 */
package ru.ralvotec.abi.gateway.impl.http;

import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_CONTENT;
import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_HOST;
import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_IS_WEB;
import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_JSON;
import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_LIC_GUID;
import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_STIMATE_SESSION_ID;
import static ru.ralvotec.abi.gateway.impl.http.StimateHttpConstants.PARAM_STM_SESS_ID;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchException;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayRequest;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayResponse;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;
import ru.ralvotec.abi.gateway.impl.com.util.GatewayLogger;
import ru.ralvotec.abi.gateway.impl.http.config.HttpDispatchGatewayProperties;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.common.util.Base64;

/**
 * Gateway для доступа к сметам по протоколу HTTP
 */
public class HttpDispatchGateway implements DispatchGateway, InitializingBean {

  private static final Logger log = LoggerFactory.getLogger(HttpDispatchGateway.class);

  // время простоя в кэше для семафоров, после которого они удаляются
  private static final long SEMAPHORE_IDLE_TIME = 3600L;
  /**
   * Seconds that beginSession waits for the session's permit before failing with
   * DispatchException.
   */
  private static final long BEGIN_SESSION_TIMEOUT = 300L;

  /**
   * Кэш семафоров-блокировок для каждой сессии подключения к смете.
   * Устраняет проблему нескольких одновременных запросов к самой смете через одну сессию.
   */
  private final LoadingCache<String, Semaphore> stimateSemaphors = CacheBuilder.newBuilder()
    .expireAfterAccess(SEMAPHORE_IDLE_TIME, TimeUnit.SECONDS).build(new CacheLoader<String, Semaphore>() {
      @Override
      public Semaphore load(String key) throws Exception {
        // One permit makes the semaphore a mutex: a second beginSession for the same id blocks
        // until endSession releases the permit.
        Semaphore semaphore = new Semaphore(1);
        log.debug("Create new semaphore [{}] for StimateSession {}", semaphore, key);
        return semaphore;
      }
    });

  private final JsonParser jsonParser = new JsonParser();

  /**
   * Defaults apply until setProperties replaces them. Timeouts and pool sizes are read only in
   * afterPropertiesSet, so properties set after that do not reach the connection manager.
   */
  private HttpDispatchGatewayProperties properties = new HttpDispatchGatewayProperties();

  // единственный на всех
  private HttpClient httpClient;

  @Override
  public <T> DispatchGatewayResponse<T> invoke(DispatchGatewayRequest request) throws DispatchException {
    // DeleteSession makes no HTTP call and answers with a fixed ok JSON string.
    if ("DeleteSession".equalsIgnoreCase(request.getMethodName())) {
      return new DispatchGatewayResponse<T>((T) "{'result':'ok'}", request.getContext());
    }

    // HandleRequestRaw switches to binary mode: a rawxml POST body, the LicGUID header, and a
    // byte[] response instead of a String.
    boolean binaryRequest = "HandleRequestRaw".equalsIgnoreCase(request.getMethodName());
    Object[] args = request.getArgs();
    if (args.length < 2) {
      throw new IllegalArgumentException("Запрос к com-серверу сметы должен содержать как минимум два аргумента: модуль и имя метода");
    }

    // args[0] is the module and args[1] the method, so arguments "Calc" and "Run" give the path
    // "Calc~Run".
    UriComponentsBuilder uriBuilder = UriComponentsBuilder //
      .newInstance()
      .scheme(properties.isUseSsl() ? "https" : "http")
      .replacePath(args[0] + "~" + args[1]);

    Object content = null;
    if (args.length > 2) {

      // The third argument is a list of members without braces, so braces are added. Lenient mode
      // accepts unquoted names and single quotes, e.g. "a:1, content:'x'" yields members a and
      // content.
      JsonReader jsonReader = new JsonReader(new StringReader("{" + args[2] + "}"));
      jsonReader.setLenient(true);

      JsonObject jsonObject = jsonParser.parse(jsonReader).getAsJsonObject();
      for (Map.Entry<String, JsonElement> entry: jsonObject.entrySet()) {
        String name = entry.getKey();
        // stimateSessionId из JSON не нужен и будет передаваться в заголовке!
        if (PARAM_STIMATE_SESSION_ID.equalsIgnoreCase(name) || //
            PARAM_HOST.equalsIgnoreCase(name) || //
            "StimWebSrv".equalsIgnoreCase(name)) {

          continue;
        }

        JsonElement jsonElement = entry.getValue();
        String value = jsonElement.toString();

        // toString gives JSON text, so string values arrive quoted. The quotes are stripped and
        // escapes are undone, e.g. "\"a\\/b\"" becomes a/b. Object values keep their JSON text.
        if (!jsonElement.isJsonObject() && value != null) {
          if (value.startsWith("\"") //
              && value.endsWith("\"")) {

            value = value.substring(1, value.length() - 1);
          }
          value = HttpDispatchGatewayUtils.unescapeParamValue(value);
        }

        // content becomes the POST body and RCDATA becomes Base64-decoded bytes. If both appear,
        // the later member wins. A null content member falls through to the query, sent as the
        // text "null".
        if (PARAM_CONTENT.equalsIgnoreCase(name) && !jsonElement.isJsonNull()) {
          content = value;
        } else if ("RCDATA".equalsIgnoreCase(name)) {
          content = Base64.decode(value);
        } else {
          uriBuilder.queryParam(name, encodeValue(value));
        }
      }
    }

    String stimateWebSrv = (String) request.getContext().getStimateSession().get("StimWebSrv");
    // StimWebSrv overrides the configured server. For example, "srv1:8080" sets host srv1 and port
    // 8080, while a value with no colon sets only the host.
    if (stimateWebSrv != null) {
      String[] stimateWebSrvParts = stimateWebSrv.split(":");
      uriBuilder.host(stimateWebSrvParts[0]);
      if (stimateWebSrvParts.length > 1) {
        uriBuilder.port(stimateWebSrvParts[1]);
      }
    } else {
      uriBuilder.host(properties.getHost()).port(properties.getPort());
    }

    String uriString = uriBuilder.build().toUriString();

    HttpMethodBase method = null;
    // A body present means POST; otherwise GET.
    if (content != null) {
      PostMethod postMethod = new PostMethod(uriString);
      method = postMethod;
      if (binaryRequest) {
        postMethod.setRequestHeader("Content-Type", "rawxml");
        // Text content is parsed from JSON into a node tree, its root is renamed Result, and it is
        // sent as serialized bytes. Bytes from RCDATA go out unchanged.
        if (content instanceof String) {
          Node contentNode = NodeConverters.fromJson((String) content);
          // переименование корневого узла
          contentNode.setName("Result");
          postMethod.setRequestBody(new ByteArrayInputStream(NodeConverters.toBytes(contentNode)));
        } else if (content instanceof byte[]) {
          postMethod.setRequestBody(new ByteArrayInputStream((byte[]) content));
        }
      } else {
        // One pair of outer braces is stripped, so "{a:1}" is sent as "a:1".
        String strContent = (String) content;
        if (strContent.startsWith("{") //
            && strContent.endsWith("}")) {

          strContent = strContent.substring(1, strContent.length() - 1);
        }
        postMethod.setRequestBody(strContent);
      }
    } else {
      method = new GetMethod(uriString);
    }
    // The session id is URL-encoded and sent in LicGUID for binary calls and in StmSessID
    // otherwise.
    if (binaryRequest) {
      method.addRequestHeader(PARAM_LIC_GUID, encodeValue(request.getContext().getStimateSession().getId()));
    } else {
      method.addRequestHeader(PARAM_STM_SESS_ID, encodeValue(request.getContext().getStimateSession().getId()));
    }
    method.addRequestHeader(PARAM_IS_WEB, "1");
    method.addRequestHeader(PARAM_JSON, "1");
    if (stimateWebSrv != null) {
      method.addRequestHeader("StimWebSrv", stimateWebSrv);
    }
    method.addRequestHeader("Connection", "keep-alive");

    // The response is decoded with the configured charset, and cookies from the server are neither
    // stored nor sent back.
    method.getParams().setContentCharset(properties.getResponseEncoding());
    method.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);

    try {
      GatewayLogger.logHttpRequest(log, method);
      // The HTTP status code is not examined; whatever body arrives is returned.
      httpClient.executeMethod(method);
      T response = binaryRequest ? (T) method.getResponseBody() : (T) method.getResponseBodyAsString();
      return new DispatchGatewayResponse<T>(response, request.getContext());
    } catch (ConnectException ce) {
      throw new DispatchException("HTTP-сервер сметы [" + properties.getHost() + ":" + properties.getPort() + "] недоступен. Проверьте параметры подключения и убедитесь в том, что сервер сметы работает", ce);
    } catch (IOException ioe) {
      throw new DispatchException(ioe);
    } finally {
      // Returns the connection to the shared pool on every path, including failures.
      method.releaseConnection();
    }
  }

  /**
   * Gets or creates the semaphore for the session id and waits up to BEGIN_SESSION_TIMEOUT seconds
   * for its permit. It throws on timeout, or on interrupt after restoring the interrupt flag. The
   * returned DispatchSession is not tied to the permit; a later endSession with the same id
   * releases it.
   */
  @Override
  public DispatchSession beginSession(StimateSession stimateSession) throws DispatchException {
    Semaphore semaphore = null;
    try {
      log.debug("Getting semaphore for {}", stimateSession);
      semaphore = stimateSemaphors.get(stimateSession.getId());
    } catch (ExecutionException ee) {
      log.error("Getting StimateSession semaphore error", ee);
      throw new DispatchException("Getting StimateSession semaphore error", ee);
    }

    log.debug("Acquiring lock [{}] for session {}", semaphore, stimateSession);

    boolean acquired = false;
    try {
      acquired = semaphore.tryAcquire(BEGIN_SESSION_TIMEOUT, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DispatchException("Gateway thread terminated while waiting semaphore");
    }

    if (!acquired) {
      throw new DispatchException(String.format("Waiting lock [%s] for session %s timeout [%s sec]", semaphore, stimateSession, BEGIN_SESSION_TIMEOUT));
    }
    log.debug("Lock [{}] for session {} acquired", semaphore, stimateSession);

    log.debug("beginSession: stimateSession={}", stimateSession);

    return DispatchSession.create();
  }

  /**
   * getIfPresent is used so that a missing entry is never recreated, because releasing a fresh
   * one-permit semaphore would give it two permits. An evicted or removed entry therefore ends in
   * IllegalStateException.
   */
  @Override
  public void endSession(StimateSession stimateSession, DispatchSession session) throws DispatchException {
    log.debug("Getting semaphore for {}", stimateSession);
    // если семафора для этой сессии в кэше нет (забыли заранее создать), метод возвратит null
    Semaphore semaphore = stimateSemaphors.getIfPresent(stimateSession.getId());

    if (semaphore == null) {
      throw new IllegalStateException("Gateway requested to end StimateSession, but lock object not found for session [" + stimateSession.getId() + "]");
    }

    log.debug("Releasing lock [{}] for session {}", semaphore, stimateSession);
    semaphore.release();
    log.debug("Lock [{}] for session {} released", semaphore, stimateSession);

    log.debug("endSession: stimateSession={}, session={}", stimateSession, session);
  }

  /**
   * After removal, the next beginSession for this id gets a new semaphore with a free permit,
   * whether or not the old one was still held.
   */
  @Override
  public void releaseSession(StimateSession stimateSession) throws DispatchException {
    log.debug("releaseSession: {}", stimateSession);
    log.debug("Removing StimateSession semaphore from cache...");
    Semaphore removed = stimateSemaphors.asMap().remove(stimateSession.getId());
    log.debug("Removed StimateSession semaphore instance = {}", removed);
  }

  /**
   * Builds the pooled client. Properties give timeouts in seconds, multiplied to milliseconds (30
   * becomes 30000). maxConnections caps both each host and the total, and requests are sent as
   * HTTP/1.1.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

    HttpConnectionManagerParams params = connectionManager.getParams();
    params.setConnectionTimeout(properties.getConnectionTimeout() * 1000);
    params.setSoTimeout(properties.getResponseTimeout() * 1000);
    params.setDefaultMaxConnectionsPerHost(properties.getMaxConnections());
    params.setMaxTotalConnections(properties.getMaxConnections());
    params.setStaleCheckingEnabled(properties.isStaleConnectionCheckingEnabled());

    httpClient = new HttpClient(connectionManager);
    httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

    log.debug("Http Client created, httpClient = {}", httpClient);
  }

  public void setProperties(HttpDispatchGatewayProperties properties) {
    this.properties = properties;
  }

  /**
   * For example, "a/b c" becomes "a%2Fb%20c": the query encoder leaves '/' as is, so it is
   * replaced afterwards.
   */
  private String encodeValue(String value) {
    // значение URL-кодируется, символ '/' тоже
    String encoded = UriUtils.encodeQueryParam(value, properties.getParamEncoding());
    return encoded.replaceAll("\\/", "%2F");
  }
}
