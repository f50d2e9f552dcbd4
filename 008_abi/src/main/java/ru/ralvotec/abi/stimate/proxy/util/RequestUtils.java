/*
 * Static helpers that read client details from a request, choosing a header or a request parameter
 * according to the IsWeb header.
 */
package ru.ralvotec.abi.stimate.proxy.util;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

  private static final String X_REAL_IP = "x-real-ip";

  public static String getRealIp(HttpServletRequest clientRequest) {
    // When the x-real-ip header is present, it takes precedence over the socket's remote address.
    String realIp = clientRequest.getHeader(X_REAL_IP);
    return realIp != null ? realIp : clientRequest.getRemoteAddr();
  }

  public static String getLicGuid(HttpServletRequest clientRequest) {
    return isWebStimateRequest(clientRequest)
      ? clientRequest.getHeader("LicGUID")
      : clientRequest.getParameter("LicGUID");
  }

  public static boolean isWebStimateRequest(HttpServletRequest clientRequest) {
    return "1".equals(clientRequest.getHeader("IsWeb"));
  }
}
