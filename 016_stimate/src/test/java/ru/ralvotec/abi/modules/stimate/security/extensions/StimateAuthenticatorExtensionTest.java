/*
 * Builds the authenticator with mocked gateways and repositories and a connection file that knows
 * one user with id 5 and a GUID system parameter. Each test stubs SecurityGateway.login for one
 * password and sends a request whose parameters carry user, password and configuration. The tests
 * check the attributes of the resulting UserInfo, or the exception type that a gateway answer or
 * error turns into.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateSharedUserRepository;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateSharedUserEntity;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;

/**
 * The Stimate authenticator lets a user in when the security gateway accepts the login and refuses
 * when it does not.
 */
class StimateAuthenticatorExtensionTest {
	private static final String CONFIG = "budget.drx";
	private static final String USER = "Иванов";

	private SecurityGateway securityGateway;
	private StimateUserDetailsRepository userDetailsRepository;
	private StimateSharedUserRepository sharedUserRepository;
	private StimateAuthenticatorExtension authenticator;

	@BeforeEach
	void setUp() {
		securityGateway = mock(SecurityGateway.class);
		ConnectionConfigGateway connectionGateway = mock(ConnectionConfigGateway.class);
		ConnectionUser user = new ConnectionUser();
		user.setId(5);
		user.setRussName(USER);
		// Only this user is stubbed, so any other name gets null from the mocked connection
		// gateway.
		when(connectionGateway.findUserByName(CONFIG, USER)).thenReturn(user);
		ConnectionSysParam guid = new ConnectionSysParam();
		guid.setName("GUID");
		guid.setValue("{CONFIG-GUID}");
		// The GUID parameter is what becomes the stimate.configId attribute in the first test.
		when(connectionGateway.getConnectionSysParams(CONFIG)).thenReturn(new ConnectionSysParams(Collections.singletonList(guid)));

		userDetailsRepository = mock(StimateUserDetailsRepository.class);
		sharedUserRepository = mock(StimateSharedUserRepository.class);
		// The default security properties and a bare UserRepository mock are enough here.
		authenticator = new StimateAuthenticatorExtension(securityGateway, connectionGateway,
				userDetailsRepository, mock(UserRepository.class), sharedUserRepository,
				new StimateSecurityConfigurationProperties());
	}

	@Test
	void acceptsTheLoginTheGatewayAccepts() {
		when(securityGateway.login(eq(CONFIG), eq(USER), eq("secret"), any(), eq("127.0.0.1"), any()))
				.thenReturn(AuthenticationResult.createAuthenticated("S-1", false, false, false));

		UserInfo userInfo = authenticator.authenticate(null, details("secret"), false);

		assertEquals(USER, userInfo.getAttribute("stimate.username"));
		assertEquals(CONFIG, userInfo.getAttribute("stimate.configName"));
		assertEquals("{CONFIG-GUID}", userInfo.getAttribute("stimate.configId"));
		// The stimate id comes from the ConnectionUser id 5, turned into text.
		assertEquals("5", userInfo.getId("stimate"));
		assertFalse(userInfo.isAttached());
	}

	@Test
	void refusesTheLoginTheGatewayRefuses() {
		when(securityGateway.login(eq(CONFIG), eq(USER), eq("wrong"), any(), any(), any()))
				.thenReturn(AuthenticationResult.createNotAuthenticated("Неверный пароль"));

		BadCredentialsException e = assertThrows(BadCredentialsException.class,
				() -> authenticator.authenticate(null, details("wrong"), false));
		// The gateway's refusal message is carried into the exception message.
		assertTrue(e.getMessage().contains("Неверный пароль"));
	}

	@Test
	void gatewayErrorsBecomeExpiredOrBadCredentialsOrServiceFailures() {
		when(securityGateway.login(eq(CONFIG), eq(USER), eq("old"), any(), any(), any()))
				.thenThrow(new StimateResponseErrorException("Срок действия пароля истек", Collections.singletonMap("NeedNewPW", "1")));
		when(securityGateway.login(eq(CONFIG), eq(USER), eq("bad"), any(), any(), any()))
				.thenThrow(new StimateResponseErrorException("Неверный пароль", Collections.emptyMap()));
		when(securityGateway.login(eq(CONFIG), eq(USER), eq("down"), any(), any(), any()))
				.thenThrow(new StimateResponseErrorException("Сервер недоступен", Collections.emptyMap()));

		assertThrows(CredentialsExpiredException.class, () -> authenticator.authenticate(null, details("old"), false));
		assertThrows(BadCredentialsException.class, () -> authenticator.authenticate(null, details("bad"), false));
		assertThrows(AuthenticationServiceException.class, () -> authenticator.authenticate(null, details("down"), false));
	}

	@Test
	void sharedUserWithoutWorkplaceGetsTheLastUsedOne() {
		StimateSharedUserEntity sharedUser = new StimateSharedUserEntity();
		sharedUser.setId(7);
		sharedUser.setUsername("Петров");
		when(sharedUserRepository.findByUsername("Петров")).thenReturn(sharedUser);
		StimateUserAuthnDetailsEntity stored = new StimateUserAuthnDetailsEntity();
		stored.setEnabled(true);
		stored.setUser(new UserEntity());
		stored.setLastUsedWorkplace("Бухгалтерия");
		// StimateConfigKey compares id and name, so the lookup must use a key with both set to
		// connection.config, not the configuration's GUID. The shared user's generated id 7 serves
		// as the Stimate user id.
		when(userDetailsRepository.findByConfigAndStimateUserId(new StimateConfigKey("connection.config", "connection.config"), 7))
				.thenReturn(stored);
		when(securityGateway.login(eq(CONFIG), eq("Петров"), eq("petrov"), any(), any(), any()))
				.thenReturn(AuthenticationResult.createAuthenticated("S-2", false, false, false));

		// This user is not in the connection file, so authentication goes through the shared-user
		// repository. The stored record's lastUsedWorkplace fills the workplace attribute, since
		// the request names none.
		UserInfo userInfo = authenticator.authenticate(null, details("Петров", "petrov"), false);

		assertEquals("true", userInfo.getAttribute("stimate.shared"));
		assertEquals("Бухгалтерия", userInfo.getAttribute("stimate.workplace"));
	}

	private static WorkspaceWebAuthenticationDetails details(String password) {
		return details(USER, password);
	}

	/**
	 * WorkspaceWebAuthenticationDetails is built from a request that has the remote address and
	 * the username, password and stimate.configName parameters that the authenticator reads.
	 */
	private static WorkspaceWebAuthenticationDetails details(String username, String password) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("127.0.0.1");
		request.addParameter("username", username);
		request.addParameter("password", password);
		request.addParameter("stimate.configName", CONFIG);
		return new WorkspaceWebAuthenticationDetails(request);
	}
}
