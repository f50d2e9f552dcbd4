package ru.ralvotec.abi.modules.security.services.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * Ответ на неудачный вход в формате формы входа: первая строка - код, далее сообщение. Истекший пароль -
 * {@code 403} и строка {@code CredentialsExpired}, иначе {@code 401}.
 */
public class WorkspaceAuthenticationFailureHandler implements AuthenticationFailureHandler {

  @Override
  public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
      AuthenticationException exception) throws IOException {
    String body;
    if (exception instanceof CredentialsExpiredException) {
      body = HttpServletResponse.SC_FORBIDDEN + "\nCredentialsExpired\n" + exception.getMessage();
    } else {
      body = HttpServletResponse.SC_UNAUTHORIZED + "\n" + exception.getMessage();
    }
    // неудачный вход завершает сессию: форма входа продолжает в новой, а не с кукой завершенной (истекшей для
    // WorkspaceInvalidSessionStrategy)
    request.getSession();
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/plain;charset=UTF-8");
    response.getWriter().write(body);
    response.getWriter().flush();
  }
}
