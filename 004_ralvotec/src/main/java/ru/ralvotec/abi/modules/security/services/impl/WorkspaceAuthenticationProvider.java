/*
 * Spring Security provider for username-password tokens that hands the check to a
 * WorkspaceAuthenticator. The authenticator is built once in the constructor from the extensions,
 * user repository and security manager. The token's details must already be
 * WorkspaceWebAuthenticationDetails. The check runs inside a transaction and through
 * ServerSecurity.doAsSuperUser.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * Провайдер аутентификации формы входа ({@code POST /login}): параметры {@code type}, {@code username},
 * {@code password} берутся из {@link WorkspaceWebAuthenticationDetails}, проверка выполняется расширением
 * AUTHENTICATOR указанного типа.
 */
public class WorkspaceAuthenticationProvider implements AuthenticationProvider {

  private final WorkspaceAuthenticator authenticator;

  public WorkspaceAuthenticationProvider(Extensions extensions, UserRepository userRepository,
      SecurityManagerService securityManagerService) {
    this.authenticator = new WorkspaceAuthenticator(userRepository, securityManagerService, extensions);
  }

  @Transactional
  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    // Without these details there is no type, username or password to check. The attempt therefore
    // fails as a service error, not as bad credentials.
    if (!(authentication.getDetails() instanceof WorkspaceWebAuthenticationDetails)) {
      throw new AuthenticationServiceException("Нет параметров аутентификации");
    }
    WorkspaceWebAuthenticationDetails details = (WorkspaceWebAuthenticationDetails) authentication.getDetails();
    try {
      return ServerSecurity.get().doAsSuperUser(() -> authenticator.authenticate(authentication, details));
    } catch (AuthenticationException e) {
      throw e;
    } catch (Exception e) {
      throw new AuthenticationServiceException("Ошибка аутентификации: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean supports(Class<?> authentication) {
    // The provider manager sends only UsernamePasswordAuthenticationToken and its subclasses here.
    return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
  }
}
