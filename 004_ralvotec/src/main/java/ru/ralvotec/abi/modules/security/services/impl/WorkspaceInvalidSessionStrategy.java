package ru.ralvotec.abi.modules.security.services.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.session.InvalidSessionStrategy;

/**
 * Истекшая сессия: запросы приложения получают 401, страницы перенаправляются на адрес выхода
 * ({@code workspace.security.logout-url}), а если он не задан - на запрошенный адрес, где начнется новый
 * вход.
 */
public class WorkspaceInvalidSessionStrategy implements InvalidSessionStrategy {

  private String logoutUrl;

  public void setLogoutUrl(String logoutUrl) {
    this.logoutUrl = logoutUrl;
  }

  @Override
  public void onInvalidSessionDetected(HttpServletRequest request, HttpServletResponse response) throws IOException {
    request.getSession(true);
    if (WorkspaceAuthenticationEntryPoint.isApplicationRequest(request)) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session expired");
    } else if (logoutUrl != null && !logoutUrl.isEmpty()) {
      response.sendRedirect(logoutUrl.startsWith("/") ? request.getContextPath() + logoutUrl : logoutUrl);
    } else {
      response.sendRedirect(request.getRequestURI());
    }
  }
}
