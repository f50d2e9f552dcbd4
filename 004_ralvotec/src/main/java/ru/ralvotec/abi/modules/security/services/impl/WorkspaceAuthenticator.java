/*
 * Shared login logic. The authentication extension named by the request's type verifies the
 * credentials and returns user info. When that info carries an account id, the stored account is
 * merged in, and user details with their evaluated permissions are loaded. The details are stored
 * on the request details and extended by the extension group. Then a token is built with one
 * authority per permission. The chosen extension post-processes that token first, followed by the
 * extensions of the account's other linked types.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.AuthenticationExtension;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.mappers.PermissionMappers;
import ru.ralvotec.abi.modules.security.mappers.UserMappers;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * Общая часть аутентификации: по типу из параметров запроса ({@code type}) выбирает расширение
 * AUTHENTICATOR, проверяет им учетные данные, загружает сведения о пользователе с вычисленными
 * разрешениями и строит аутентифицированный токен.
 */
public class WorkspaceAuthenticator {

  private final UserRepository userRepository;

  private final SecurityManagerService securityManagerService;

  private final Extensions extensions;

  public WorkspaceAuthenticator(UserRepository userRepository, SecurityManagerService securityManagerService,
      Extensions extensions) {
    this.userRepository = userRepository;
    this.securityManagerService = securityManagerService;
    this.extensions = extensions;
  }

  public Authentication authenticate(Authentication authentication, WorkspaceWebAuthenticationDetails details) {
    SecurityServerExtensions security = extensions.group(SecurityServerExtensions.class);
    String type = details.getType();
    // A missing type and an unknown type end in the same exception naming the type. When no type
    // was sent, the message reads "[null]".
    AuthenticationExtension authenticator = type != null ? security.getAuthenticator(type) : null;
    if (authenticator == null) {
      throw new AuthenticationServiceException("Неизвестный тип аутентификации [" + type + "]");
    }
    // Tells the extension whether this is a remember-me re-login rather than a form submission.
    boolean fromRememberMe = authentication instanceof RememberMeAuthenticationToken;
    UserInfo userInfo = authenticator.authenticate(authentication, details, fromRememberMe);
    if (userInfo.getId() != null) {
      // an attached user: the account's own name and its authenticators' ids (the extensions read theirs)
      UserMappers.mapToUserInfo(userRepository.findOne(userInfo.getId()), userInfo);
    }

    // The disabled check comes only after the extension accepted the credentials. A disabled
    // account with a wrong password therefore gets the extension's failure, not DisabledException.
    WorkspaceUserDetails userDetails = securityManagerService.getUserDetailsUnsecured(userInfo);
    if (!userDetails.isEnabled()) {
      throw new DisabledException("Учетная запись пользователя отключена");
    }
    // The type and user details are set before extendAuthnDetails, so the extensions see the
    // resolved user.
    userDetails.setAuthenticatorType(type);
    details.setUserDetails(userDetails);
    security.extendAuthnDetails(details);

    List<GrantedAuthority> authorities = userDetails.getPermissions().stream()
        .map(PermissionMappers::createGrantedAuthority).collect(Collectors.toList());
    // The principal is the user's name and the credentials are null, so no password is stored in
    // the returned token.
    AbstractAuthenticationToken result = new UsernamePasswordAuthenticationToken(userDetails.getName(), null, authorities);
    result.setDetails(details);
    authenticator.postProcessAuthentication(result);
    // the authenticators of the account's other links follow the login too (a SAML login of an account with a
    // Stimate link opens its Stimate session)
    for (String linked : userDetails.getIds().keySet()) {
      // The login's own type is skipped so its extension does not post-process twice. Linked ids
      // with no registered extension are ignored.
      AuthenticationExtension other = linked.equals(type) ? null : security.getAuthenticator(linked);
      if (other != null) {
        other.postProcessAuthentication(result);
      }
    }
    return result;
  }
}
