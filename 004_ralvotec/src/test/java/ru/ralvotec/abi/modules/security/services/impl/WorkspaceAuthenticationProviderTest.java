/*
 * Drives WorkspaceAuthenticationProvider through a real extensions manager holding the DB
 * authenticator, with the repositories and the security manager mocked. setUp stores one DB login,
 * "admin" with a BCrypt hash of "secret", attached to account 7. formLogin builds a form POST like
 * the login page's and hands its token to the provider. One test checks that the right password
 * yields an authenticated result named after the account, with the permissions and details the
 * security manager gives. The other checks that a wrong password or unknown name throws.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.extensions.DbAuthenticationExtension;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensionPoints;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManagerImpl;

class WorkspaceAuthenticationProviderTest {

  /**
   * Rebuilt before each test, so tests share no provider state.
   */
  private WorkspaceAuthenticationProvider provider;

  @BeforeEach
  void setUp() {
    // The instance returned by ServerSecurity.get() is given a service before the provider runs.
    ServerSecurity.get().init(new ServerSecurityServiceImpl());

    // Cost 4 keeps hashing fast; the same encoder hashes here and checks in the DB authenticator.
    BCryptPasswordEncoder encoder = new BCryptPasswordEncoder(4);
    UserEntity user = new UserEntity();
    user.setId(7);
    user.setName("Администратор");
    DbUserAuthnDetailsEntity dbUser = new DbUserAuthnDetailsEntity();
    // The login's id 3 differs from the account's 7, so the later id assertion shows the details
    // carry the account id, not the login id.
    dbUser.setId(3);
    dbUser.setUsername("admin");
    dbUser.setPassword(encoder.encode("secret"));
    dbUser.setUser(user);
    DbUserDetailsRepository dbUsers = mock(DbUserDetailsRepository.class);
    // Only "admin" is stubbed; Mockito returns null for any other name, which the unknown-user
    // case relies on.
    when(dbUsers.findByUsernameIgnoreCase("admin")).thenReturn(dbUser);

    // details of the DB user as the security manager loads them: enabled, with its permissions
    SecurityManagerService securityManager = mock(SecurityManagerService.class);
    // Builds the details from the UserInfo the provider passes, copying its id and adding the
    // account name and a single "users:r" permission, which later shows up as an authority.
    when(securityManager.getUserDetailsUnsecured(any(UserInfo.class))).thenAnswer(inv -> {
      UserInfo info = inv.getArgument(0);
      WorkspaceUserDetails details = new WorkspaceUserDetails();
      details.setId(info.getId());
      details.setName(user.getName());
      details.setPermissions(Collections.singleton(new WildcardPermission("users:r")));
      return details;
    });

    ExtensionsManagerImpl extensions = new ExtensionsManagerImpl();
    // The group must be registered before pointsGroup can return it for the authenticator
    // registration.
    extensions.registerExtesionPointsGroup(new SecurityServerExtensionPoints(), new SecurityServerExtensions());
    extensions.pointsGroup(SecurityServerExtensionPoints.class)
        .registerAuthenticator(new DbAuthenticationExtension(dbUsers, encoder));

    // the account the DB login is attached to
    UserRepository users = mock(UserRepository.class);
    // findOne(7) resolves the account the login is attached to.
    when(users.findOne(7)).thenReturn(user);
    provider = new WorkspaceAuthenticationProvider(extensions, users, securityManager);
  }

  private Authentication formLogin(String username, String password) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
    // "db" is also the value the resulting details report as authenticator type.
    request.addParameter("type", "db");
    request.addParameter("username", username);
    request.addParameter("password", password);
    UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(username, password);
    // Details are built from the request so the provider can read the form parameters; the
    // result's details are cast back to this class.
    token.setDetails(new WorkspaceWebAuthenticationDetails(request));
    return provider.authenticate(token);
  }

  @Test
  void acceptsDbUserWithRightPassword() {
    Authentication result = formLogin("admin", "secret");

    assertTrue(result.isAuthenticated());
    assertEquals("Администратор", result.getName());
    assertTrue(result.getAuthorities().stream().anyMatch(a -> "users:r".equals(a.getAuthority())));
    WorkspaceUserDetails details = ((WorkspaceWebAuthenticationDetails) result.getDetails()).getUserDetails();
    assertEquals(Integer.valueOf(7), details.getId());
    assertEquals("db", details.getAuthenticatorType());
  }

  @Test
  void refusesWrongPasswordAndUnknownUser() {
    assertThrows(AuthenticationException.class, () -> formLogin("admin", "wrong"));
    // "nobody" finds no DB login, since the repository mock returns null.
    assertThrows(AuthenticationException.class, () -> formLogin("nobody", "secret"));
  }
}
