package ru.ralvotec.abi.modules.security.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import ru.ralvotec.abi.modules.security.services.WorkspaceRememberMeService;

/**
 * Перехватывает ошибки аутентификации, возникшие дальше по цепочке (в том числе при автоматическом входе
 * по remember-me): сбрасывает контекст безопасности и куку remember-me и отвечает 401, чтобы клиент
 * перешел на страницу входа, а не получал ошибку сервера.
 */
public class SecurityErrorHandlerFilter extends OncePerRequestFilter {

  private static final Logger log = LoggerFactory.getLogger(SecurityErrorHandlerFilter.class);

  private final WorkspaceRememberMeService rememberMeServices;

  public SecurityErrorHandlerFilter(WorkspaceRememberMeService rememberMeServices) {
    this.rememberMeServices = rememberMeServices;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    try {
      filterChain.doFilter(request, response);
    } catch (AuthenticationException e) {
      log.warn("Authentication error for [{}]: {}", request.getRequestURI(), e.getMessage());
      SecurityContextHolder.clearContext();
      rememberMeServices.cancelCookie(request, response);
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
      }
    }
  }
}
