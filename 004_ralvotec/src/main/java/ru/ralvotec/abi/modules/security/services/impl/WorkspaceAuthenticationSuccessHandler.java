package ru.ralvotec.abi.modules.security.services.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * Ответ на успешный вход в формате, который разбирает форма входа: первая строка - код, далее сообщение;
 * вход по ссылке (GET) переходит на запрошенную страницу.
 */
public class WorkspaceAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

  @Override
  public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
      Authentication authentication) throws IOException {
    if ("GET".equals(request.getMethod())) {
      // вход по ссылке (паспорт или токен сессии в адресе): на саму страницу, уже без параметров входа
      response.sendRedirect(request.getRequestURI());
      return;
    }
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html;charset=UTF-8");
    response.getWriter().write(HttpServletResponse.SC_OK + "\nOK");
    response.getWriter().flush();
  }
}
