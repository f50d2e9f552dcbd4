/*
 * Header, parameter and content type names used by the estimate HTTP gateway.
 */
package ru.ralvotec.abi.gateway.impl.http;

public final class StimateHttpConstants {

  public static final String PARAM_JSON = "JSON";

  public static final String PARAM_IS_WEB = "IsWeb";

  /**
   * Header that carries the session id on text requests.
   */
  public static final String PARAM_STM_SESS_ID = "StmSessID";

  /**
   * Header that carries the session id on HandleRequestRaw requests.
   */
  public static final String PARAM_LIC_GUID = "LicGUID";

  /**
   * JSON member whose value becomes the POST body.
   */
  public static final String PARAM_CONTENT = "content";

  /**
   * JSON member left out of the query.
   */
  public static final String PARAM_HOST = "host";

  public static final String PARAM_STIMATE_SESSION_ID = "stimateSessionId";

  /* Для передачи сметы в бинарном XML */
  public static final String CONTENT_TYPE_RAWXML = "rawxml";

  /* То же, но с application/ */
  public static final String CONTENT_TYPE_RAWXML_NORMALIZED = "application/" + CONTENT_TYPE_RAWXML;

  private StimateHttpConstants() {
  }
}
