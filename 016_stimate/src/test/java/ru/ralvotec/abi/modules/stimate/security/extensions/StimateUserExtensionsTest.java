/*
 * Unit tests for three Stimate extensions of the user screens, each built directly with Mockito
 * mocks in place of the security service, connection gateway and details repository. One test
 * checks that the details provider builds details from the stimate.* attributes of a shared user
 * that has no Stimate id. One checks that the related-accounts finder drops a stored account whose
 * Stimate user id is missing from the connection's users. One checks that removing a database user
 * while there is no Stimate user context never asks the gateway to remove a connection user.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;

/**
 * The Stimate extensions of the users' screens: loading a user's details, finding related accounts
 * and removing users.
 */
class StimateUserExtensionsTest {
	/**
	 * Config name used both for the gateway stub and in each stored account's config key; a
	 * Mockito stub answers only an equal argument, so the finder must look users up under exactly
	 * this name.
	 */
	private static final String CONFIG = "budget.drx";

	@Test
	void sharedUserWithoutStimateIdGetsItsDetails() {
		StimateUserDetailsProviderExtension provider = new StimateUserDetailsProviderExtension(
				mock(StimateSecurityService.class), mock(ConnectionConfigGateway.class));
		UserInfo userInfo = new UserInfo();
		// Only the user name, config name and shared flag are set, with no Stimate id attribute,
		// which is the case under test.
		userInfo.setAttribute("stimate.username", "Петров");
		userInfo.setAttribute("stimate.configName", "connection.config");
		userInfo.setAttribute("stimate.shared", "true");

		WorkspaceUserDetails details = provider.get(userInfo);

		assertNotNull(details);
		assertEquals("Петров", details.getName());
	}

	@Test
	void relatedAccountsSkipAStoredAccountWhoseConnectionUserWasRemoved() {
		ConnectionUser ivanov = new ConnectionUser();
		ivanov.setId(5);
		ivanov.setRussName("Иванов И.И.");
		ConnectionConfigGateway connectionGateway = mock(ConnectionConfigGateway.class);
		when(connectionGateway.getUsers(CONFIG)).thenReturn(Collections.singletonList(ivanov));
		StimateUserDetailsRepository repository = mock(StimateUserDetailsRepository.class);
		// Two stored accounts: id 9 matches no connection user, while id 5 matches ivanov (id 5),
		// so exactly one related account, named ivanov, is expected.
		when(repository.findAll()).thenReturn(Arrays.asList(account(9, "removed"), account(5, "ivanov")));
		WorkspaceUserDetails current = WorkspaceUserDetails.create();
		current.setName("Иванов");

		List<UserInfo> related = new StimateUserRelatedAccountsFinder(connectionGateway, repository).apply(current);

		assertEquals(1, related.size());
		assertEquals("ivanov", related.get(0).getName());
	}

	@Test
	void databaseUsersAreRemovedWithoutAStimateContext() {
		StimateSecurityService securityService = mock(StimateSecurityService.class);
		// A null user context is the condition under test: there is no Stimate configuration for
		// the remover to act on.
		when(securityService.getUserContext()).thenReturn(null);
		ConnectionConfigGateway connectionGateway = mock(ConnectionConfigGateway.class);
		UserInfo dbUser = new UserInfo();
		dbUser.setId(2);
		dbUser.setName("user");
		dbUser.setId("db", "3");

		new StimateUsersRemoverExtension(securityService, connectionGateway, mock(StimateUserDetailsRepository.class))
				.consume(Collections.singletonList(dbUser));

		// The gateway must not be asked to remove a connection user for any config name and id.
		verify(connectionGateway, never()).removeUser(anyString(), anyInt());
	}

	/**
	 * Builds a stored account that ties a local user name to a Stimate user id within the CONFIG
	 * configuration.
	 */
	private static StimateUserAuthnDetailsEntity account(int stimateUserId, String userName) {
		UserEntity user = new UserEntity();
		user.setName(userName);
		StimateUserAuthnDetailsEntity account = new StimateUserAuthnDetailsEntity();
		account.setConfig(new StimateConfigKey("{CONFIG-GUID}", CONFIG));
		account.setStimateUserId(stimateUserId);
		account.setUser(user);
		return account;
	}
}
