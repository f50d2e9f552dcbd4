/*
 * Unit tests for the search filter on the group and organization lists of the Stimate security
 * REST service. setUp builds the service with a mock for every collaborator, and the Stimate
 * security service returns a user context for the demo.drx config. Each test stubs only the config
 * gateway for that config name, types a search text that starts with a capital letter, and expects
 * back only the matching entry in its original spelling.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.server.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.support.TransactionTemplate;

import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUserRights;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.security.StimateUserContext;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;

/**
 * The group and organization lists of the Stimate security admin are filtered by the text typed in
 * their search field, whatever its case.
 */
class StimateSecurityRestImplTest {
	/**
	 * Config name of the stubbed user context; the gateway stubs are keyed by it, so a lookup
	 * under any other name gets Mockito's empty default list.
	 */
	private static final String CONFIG = "demo.drx";

	private ConnectionConfigGateway configGateway;
	private StimateSecurityRestImpl rest;

	@BeforeEach
	void setUp() {
		configGateway = mock(ConnectionConfigGateway.class);
		StimateSecurityService stimateSecurityService = mock(StimateSecurityService.class);
		// Only the first argument, the config name, is given; the test relies on the service
		// reading the config from this context.
		when(stimateSecurityService.getUserContext()).thenReturn(new StimateUserContext(CONFIG, null, null));
		rest = new StimateSecurityRestImpl(configGateway, mock(ServerSecurityService.class), mock(TableGateway.class),
				mock(StimateCommonGateway.class), mock(SecurityGateway.class), mock(HttpServletRequest.class),
				mock(HttpServletResponse.class), stimateSecurityService, mock(StimateUserDetailsRepository.class),
				mock(TransactionTemplate.class));
	}

	@Test
	void groupFilterWithCapitalLetterFindsTheGroup() {
		ConnectionUser accountants = new ConnectionUser();
		accountants.setId(7);
		accountants.setRussName("Бухгалтерия");
		// Both entries carry the group rights flag, so the filter text alone must decide which one
		// is returned.
		accountants.setRights(ConnectionUserRights.UserOption_IsGroup);
		ConnectionUser lawyers = new ConnectionUser();
		lawyers.setId(8);
		lawyers.setRussName("Юристы");
		lawyers.setRights(ConnectionUserRights.UserOption_IsGroup);
		when(configGateway.getUsers(CONFIG)).thenReturn(Arrays.asList(accountants, lawyers));

		// get() takes the list out of the value the REST method returns.
		List<RecordValue> groups = rest.getGroups("Бух").get();

		// Only Бухгалтерия contains the typed text, so Юристы must be dropped.
		assertEquals(Arrays.asList("Бухгалтерия"), groups.stream().map(RecordValue::getText).collect(Collectors.toList()));
	}

	@Test
	void organizationFilterWithCapitalLetterFindsTheOrganization() {
		when(configGateway.getOrganizations(CONFIG)).thenReturn(Arrays.asList(
				new ConnectionOrganization(1, "Финансовое управление"), new ConnectionOrganization(2, "Школа №5")));

		// Only the school's name contains the typed text, so the finance department must be
		// dropped.
		List<ConnectionOrganization> organizations = rest.getOrganizations("Школа").get();

		assertEquals(Arrays.asList("Школа №5"), organizations.stream().map(ConnectionOrganization::getName).collect(Collectors.toList()));
	}
}
