/*
 * Registers websocket sessions under one Stimate session id and unregisters them. It checks which
 * one the registry returns afterwards.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The registry keeps the newest websocket connection of a Stimate session; closing a connection
 * removes only that connection's registration.
 */
class StimateMessagingSessionsRegistryTest {
	private static final String STIMATE_SESSION = "S1";

	private final StimateMessagingSessionsRegistry registry = new StimateMessagingSessionsRegistry();

	@Test
	void closingTheOlderConnectionKeepsTheNewerOne() {
		registry.register(new StimateMessagingSessionInfo("ws1", STIMATE_SESSION));
		registry.register(new StimateMessagingSessionInfo("ws2", STIMATE_SESSION));

		// ws2 replaced ws1 on registration, so unregistering ws1 must match on the websocket id
		// and leave ws2 in place.
		registry.unregister(new StimateMessagingSessionInfo("ws1", STIMATE_SESSION));

		assertEquals("ws2", registry.get(STIMATE_SESSION).getMessagingSessionId());
	}

	@Test
	void closingTheRegisteredConnectionRemovesIt() {
		registry.register(new StimateMessagingSessionInfo("ws1", STIMATE_SESSION));

		// Unregistering the connection that is currently registered leaves nothing, so get returns
		// null.
		registry.unregister(new StimateMessagingSessionInfo("ws1", STIMATE_SESSION));

		assertNull(registry.get(STIMATE_SESSION));
	}
}
