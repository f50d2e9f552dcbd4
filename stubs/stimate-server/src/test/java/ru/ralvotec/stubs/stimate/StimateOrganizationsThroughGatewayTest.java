package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.impl.com.connection.ComConnectionConfigGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.abi.gateway.security.model.AuthenticationResult;
import ru.ralvotec.abi.gateway.security.model.OrganizationConfig;

/**
 * The organizations a user logs in under (the login page's Организация, the user menu's Cменить организацию) through
 * the program's own gateways against the stand-in started on a free loopback port.
 */
class StimateOrganizationsThroughGatewayTest {

    private StandInGateways standIn;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void anOrganizationWithItsOwnConfigurationIsLoggedInUnder() {
        ComSecurityGateway security = standIn.security();
        assertTrue(security.isUserHasOrgs("demo.drx", "Иванов"));
        OrganizationConfig[] organizations = security.getGetOrgClsList("demo.drx", "Иванов");
        assertEquals(2, organizations.length);
        assertEquals("ООО Ромашка", organizations[0].getName());
        assertNull(organizations[0].getConfig());
        assertEquals("АО Василёк", organizations[1].getName());
        assertEquals("vasilek.cfg", organizations[1].getConfig());

        // as changeOrganization does: the user's password from the organization's configuration file, a login with it
        ComConnectionConfigGateway connections = standIn.wire(new ComConnectionConfigGateway());
        String password = connections.findUserByName("vasilek.cfg", "Иванов").getPassword();
        AuthenticationResult result = security.login("vasilek.cfg", "Иванов", password, "Бухгалтерия", "127.0.0.1", "JUnit");
        assertTrue(result.isAuthenticated());
        assertEquals("vasilek.cfg", security.getStimateSessionInfo(result.getSessionId()).getConfigName());
    }
}
