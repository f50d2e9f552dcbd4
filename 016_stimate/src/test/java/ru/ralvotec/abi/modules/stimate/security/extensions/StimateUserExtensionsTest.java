package ru.ralvotec.abi.modules.stimate.security.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;


import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;

/**
 * The Stimate extensions of the users' screens: loading a user's details, finding related accounts
 * and removing users.
 */
class StimateUserExtensionsTest {
	@Test
	void sharedUserWithoutStimateIdGetsItsDetails() {
		StimateUserDetailsProviderExtension provider = new StimateUserDetailsProviderExtension(
				mock(StimateSecurityService.class), mock(ConnectionConfigGateway.class));
		UserInfo userInfo = new UserInfo();
		userInfo.setAttribute("stimate.username", "Петров");
		userInfo.setAttribute("stimate.configName", "connection.config");
		userInfo.setAttribute("stimate.shared", "true");

		WorkspaceUserDetails details = provider.get(userInfo);

		assertNotNull(details);
		assertEquals("Петров", details.getName());
	}
}
