package ru.ralvotec.abi.modules.security.services.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

/**
 * Точка входа аутентификации: страницы перенаправляются на форму входа, а запросы приложения (GWT-RPC
 * {@code *.rpc}, REST {@code /api/...}, XMLHttpRequest) получают 401 с именем исключения, чтобы клиент сам показал вход.
 */
public class WorkspaceAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {

  public WorkspaceAuthenticationEntryPoint(String loginFormUrl) {
    super(loginFormUrl);
  }

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
      throws IOException, ServletException {
    if (isApplicationRequest(request)) {
      // the client reads the status line's text
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED, authException.getClass().getSimpleName());
    } else {
      super.commence(request, response, authException);
    }
  }

  static boolean isApplicationRequest(HttpServletRequest request) {
    String path = request.getRequestURI().substring(request.getContextPath().length());
    return path.endsWith(".rpc") || path.startsWith("/api/")
        || "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
  }
}
