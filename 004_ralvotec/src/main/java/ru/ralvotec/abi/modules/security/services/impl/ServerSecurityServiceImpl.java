/*
 * Spring service that answers security questions for the current thread, based on the Spring
 * Security authentication. Once its dependencies are injected, it registers itself with
 * ServerSecurity. Permission checks go through an AffirmativeAccessDecisionManager built in init
 * from the injected PermissionVoter beans, with a GrantedPermissionVoter appended. Each check is
 * made against a PermissionEvaluationContext built from the user's granted and revoked
 * permissions. A per-thread depth counter, raised by doAsSuperUser, lets super-user status bypass
 * checks for any caller. Logout lets the remember-me service act first and then clears the
 * security context.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.authz.AccessDecisionManager;
import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;
import ru.ralvotec.abi.modules.security.authz.AffirmativeAccessDecisionManager;
import ru.ralvotec.abi.modules.security.authz.GrantedPermissionVoter;
import ru.ralvotec.abi.modules.security.authz.PermissionEvaluationContext;
import ru.ralvotec.abi.modules.security.authz.PermissionVoter;
import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.extensions.AuthenticationExtension;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.security.shared.ObjectAccessChecker;
import ru.ralvotec.abi.modules.security.shared.ObjectAccessCheckerComposite;
import ru.ralvotec.abi.modules.security.shared.SecurityConstants;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * Серверный сервис безопасности над аутентификацией Spring Security текущего потока; регистрируется в
 * {@link ServerSecurity}. Разрешения проверяются по вычисленным при входе разрешениям пользователя
 * ({@link WorkspaceUserDetails#getPermissions()} и отозванным), суперпользователь и код внутри
 * {@code doAsSuperUser} проходят любую проверку.
 */
@Service
public class ServerSecurityServiceImpl implements ServerSecurityService {

  /**
   * A counter rather than a flag, so nested doAsSuperUser calls work. With two nested calls the
   * depth goes 0→1→2→1→0, and super-user status ends only when the outermost call returns. Being a
   * ThreadLocal, the count affects only the calling thread.
   */
  private final ThreadLocal<Integer> superUserDepth = ThreadLocal.withInitial(() -> 0);

  /**
   * Created in init, so it is null until the post-construct step has run.
   */
  private AccessDecisionManager accessDecisionManager;

  private final LogoutHandler logoutHandler = new SecurityContextLogoutHandler();

  @Autowired
  private Extensions extensions;

  /**
   * With required=false, Spring leaves the empty default list in place when no beans of the type
   * exist, so the loops over these lists never see null.
   */
  @Autowired(required = false)
  private List<ObjectAccessChecker> objectAccessCheckers = new ArrayList<>();

  @Autowired(required = false)
  private List<PermissionVoter> permissionVoters = new ArrayList<>();

  @Autowired(required = false)
  @Lazy
  private RememberMeServices rememberMeServices;

  @PostConstruct
  private void init() {
    // Copies the injected list so that appending does not change it. GrantedPermissionVoter is
    // placed after any custom voters.
    List<PermissionVoter> voters = new ArrayList<>(permissionVoters);
    voters.add(new GrantedPermissionVoter());
    accessDecisionManager = new AffirmativeAccessDecisionManager(voters);
    // Registers only after the decision manager exists, so callers reaching this service through
    // ServerSecurity find it ready for permission checks.
    ServerSecurity.get().init(this);
  }

  @Override
  public <T extends Authentication> T getAuthentication() {
    // The caller chooses the result type through the generic parameter T.
    return SecurityContextHelper.getAuthentication();
  }

  @Override
  public WorkspaceWebAuthenticationDetails getAuthnDetails() {
    Authentication authentication = getAuthentication();
    // Returns null both when there is no authentication and when its details are of a different
    // type.
    if (authentication != null && authentication.getDetails() instanceof WorkspaceWebAuthenticationDetails) {
      return (WorkspaceWebAuthenticationDetails) authentication.getDetails();
    }
    return null;
  }

  @Override
  public boolean isAuthenticated() {
    Authentication authentication = getAuthentication();
    // Spring Security's AnonymousAuthenticationToken reports isAuthenticated() as true, so it is
    // excluded by type.
    return authentication != null && authentication.isAuthenticated()
        && !(authentication instanceof AnonymousAuthenticationToken);
  }

  @Override
  public boolean isAnonymous() {
    // Anything not counted as authenticated is anonymous here, including a missing authentication.
    return !isAuthenticated();
  }

  @Override
  public SecurityContext getSecurityContext() {
    if (!isAuthenticated()) {
      // Unauthenticated callers get a new placeholder context with NOT_AUTHENTICATED_ID and new
      // details, not null.
      return new SecurityContext(SecurityConstants.NOT_AUTHENTICATED_ID, null, WorkspaceUserDetails.create());
    }
    return SecurityContextHelper.getSecurityContext();
  }

  @Override
  public boolean isSuperUser() {
    // Elevation by doAsSuperUser works even with no authentication at all.
    if (superUserDepth.get() > 0) {
      return true;
    }
    return isAuthenticated() && getSecurityContext().isSuperUser();
  }

  @Override
  public boolean isReadonlyUser() {
    return isAuthenticated() && getSecurityContext().isReadonlyUser();
  }

  @Override
  public <T, R> R doAsSuperUser(Function<T, R> function, T args) {
    // Increments before the call and decrements in finally, so an exception from the function
    // still restores the depth.
    superUserDepth.set(superUserDepth.get() + 1);
    try {
      return function.apply(args);
    } finally {
      superUserDepth.set(superUserDepth.get() - 1);
    }
  }

  @Override
  public void doAsSuperUser(Runnable runnable) {
    // The Runnable and Supplier forms both wrap the Function form with a null argument and share
    // its counter handling.
    doAsSuperUser(t -> {
      runnable.run();
      return null;
    }, null);
  }

  @Override
  public <T> T doAsSuperUser(Supplier<T> supplier) {
    return doAsSuperUser(t -> supplier.get(), null);
  }

  @Override
  public void assertAnyPermission(String... permissions) {
    if (!hasAnyPermission(permissions)) {
      // The message lists every requested permission, not just the ones that were missing.
      throw new AccessDeniedException("Нет ни одного из разрешений " + String.join(", ", permissions));
    }
  }

  @Override
  public void assertPermissions(String... permissions) {
    if (!hasPermissions(permissions)) {
      throw new AccessDeniedException("Нет разрешений " + String.join(", ", permissions));
    }
  }

  @Override
  public boolean hasAnyPermission(String... permissions) {
    if (isSuperUser()) {
      return true;
    }
    PermissionEvaluationContext ctx = evaluationContext();
    for (String permission : permissions) {
      // A null ctx, meaning unauthenticated or without details, grants nothing. An empty array
      // gives false. Example: asked for "a:r" and "b:w" with only "b:w" granted, the loop returns
      // true at the second.
      if (ctx != null && accessDecisionManager.granted(ctx, permission)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasPermissions(String... permissions) {
    if (isSuperUser()) {
      return true;
    }
    PermissionEvaluationContext ctx = evaluationContext();
    for (String permission : permissions) {
      // All permissions must be granted, and the first missing one returns false. An empty array
      // returns true, even for an anonymous caller, because the loop never runs.
      if (ctx == null || !accessDecisionManager.granted(ctx, permission)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isAccessible(Object object) {
    // A new composite over the injected checkers is built on each call. Super users skip it.
    return isSuperUser() || new ObjectAccessCheckerComposite(objectAccessCheckers).isAccessible(object);
  }

  @Override
  public void logout(HttpServletRequest request, HttpServletResponse response) {
    Authentication authentication = getAuthentication();
    // The authentication is captured first. The remember-me handler runs before
    // SecurityContextLogoutHandler, which clears the context. A remember-me service that is absent
    // or not a LogoutHandler is skipped.
    Object rememberMeTarget = rememberMeTarget();
    if (rememberMeTarget instanceof LogoutHandler) {
      ((LogoutHandler) rememberMeTarget).logout(request, response, authentication);
    }
    logoutHandler.logout(request, response, authentication);
  }

  @Override
  public boolean checkCredentials(String login, Map<String, String> credentials) {
    // Looks up the authenticator for the login through the server extension group. When none is
    // found, the answer is false, not an exception.
    AuthenticationExtension authenticator = extensions.group(SecurityServerExtensions.class).getAuthenticator(login);
    return authenticator != null && authenticator.checkCredentials(credentials);
  }

  private Object rememberMeTarget() {
    // Unwraps the proxy. Any failure to reach the target is swallowed and returns null, so logout
    // then skips the remember-me step. A service that is not a proxy, or null, is returned as it
    // is.
    if (rememberMeServices instanceof Advised) {
      try {
        return ((Advised) rememberMeServices).getTargetSource().getTarget();
      } catch (Exception e) {
        return null;
      }
    }
    return rememberMeServices;
  }

  private PermissionEvaluationContext evaluationContext() {
    // Returns null when there is no authentication or no details. Both permission checks treat
    // null as nothing granted.
    if (!isAuthenticated()) {
      return null;
    }
    WorkspaceUserDetails details = getSecurityContext().getDetails();
    if (details == null) {
      return null;
    }
    return new PermissionEvaluationContext(details.getPermissions(), details.getRevokedPermissions());
  }
}
