/*
 * Builds a minimal Spring context with a mocked Extensions, token-based remember-me services and
 * ServerSecurityServiceImpl. It logs out through the service's bean and checks that the response
 * carries the remember-me cookie with max age 0, which tells the browser to drop it.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices;

import ru.ralvotec.abi.workspace.extensions.Extensions;

class ServerSecurityServiceImplTest {

  /**
   * Logging out ends the remember-me login too (its cookie is cancelled), though the remember-me services reach the
   * security service as the lazy proxy of its injection.
   */
  @Test
  void logoutCancelsRememberMeCookie() {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      context.registerBean(Extensions.class, () -> mock(Extensions.class));
      // "key" is the key the remember-me tokens are signed with; the user details service is a
      // mock.
      context.registerBean(TokenBasedRememberMeServices.class,
          () -> new TokenBasedRememberMeServices("key", mock(UserDetailsService.class)));
      context.register(ServerSecurityServiceImpl.class);
      // Refresh creates the beans and injects the remember-me services into the service, as the
      // proxy the class under test describes.
      context.refresh();
      MockHttpServletResponse response = new MockHttpServletResponse();

      context.getBean(ServerSecurityServiceImpl.class).logout(new MockHttpServletRequest(), response);

      Cookie cookie = response.getCookie(TokenBasedRememberMeServices.SPRING_SECURITY_REMEMBER_ME_COOKIE_KEY);
      assertNotNull(cookie);
      // Max age 0 is the cancelling form of the cookie; any other value would leave the login
      // alive.
      assertEquals(0, cookie.getMaxAge());
    }
  }
}
