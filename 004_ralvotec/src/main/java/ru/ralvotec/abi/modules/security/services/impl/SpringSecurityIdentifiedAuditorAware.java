/*
 * Supplies the JPA audit author as the numeric account id of the current Spring Security user. The
 * id is read from the workspace authentication details that WorkspaceAuthenticator fills at login.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import java.util.Optional;

import org.springframework.security.core.Authentication;

import ru.ralvotec.abi.data.config.AbstractIdentifiedAuditorAware;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;

/**
 * Автор изменений для JPA-аудита - идентификатор учетной записи текущего пользователя Spring Security;
 * без аутентифицированного пользователя рабочего места автор не задается.
 */
public class SpringSecurityIdentifiedAuditorAware extends AbstractIdentifiedAuditorAware {

  @Override
  public Optional<Integer> getCurrentAuditor() {
    Authentication authentication = SecurityContextHelper.getAuthentication();
    // Anonymous tokens and tokens whose details are of another type give no author.
    if (authentication == null || !(authentication.getDetails() instanceof WorkspaceWebAuthenticationDetails)) {
      return Optional.empty();
    }
    WorkspaceUserDetails userDetails = ((WorkspaceWebAuthenticationDetails) authentication.getDetails()).getUserDetails();
    // Details without user details, or a user whose id is null, also give Optional.empty().
    return userDetails != null ? Optional.ofNullable(userDetails.getId()) : Optional.empty();
  }
}
