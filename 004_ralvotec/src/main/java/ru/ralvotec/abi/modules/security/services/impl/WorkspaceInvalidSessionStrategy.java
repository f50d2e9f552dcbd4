package ru.ralvotec.abi.modules.security.services.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.session.InvalidSessionStrategy;

/**
 * Истекшая сессия: запросы приложения получают 412 "Session is invalid" (клиент сообщает о завершении сеанса),
 * страницы перенаправляются на адрес выхода ({@code workspace.security.logout-url}), а если он не задан - на
 * запрошенный адрес, где начнется новый вход.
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
      // the client reads the status line's text
      response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED, "Session is invalid");
    } else if (logoutUrl != null && !logoutUrl.isEmpty()) {
      response.sendRedirect(logoutUrl.startsWith("/") ? request.getContextPath() + logoutUrl : logoutUrl);
    } else {
      response.sendRedirect(request.getRequestURI());
    }
  }
}
