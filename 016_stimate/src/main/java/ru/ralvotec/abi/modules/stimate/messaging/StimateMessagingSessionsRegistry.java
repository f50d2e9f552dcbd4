/*
 * Thread-safe map from Stimate session id to its current messaging session; one connection per
 * Stimate session is kept, and a later registration replaces an earlier one.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StimateMessagingSessionsRegistry {

    private final Map<String, StimateMessagingSessionInfo> sessions = new ConcurrentHashMap<>();

    public void register(StimateMessagingSessionInfo session) {
        sessions.put(session.getStimateSessionId(), session);
    }

    public void unregister(StimateMessagingSessionInfo session) {
        // Removes atomically only when the stored messaging id matches: if m1 and then m2
        // registered for s1, closing m1 leaves m2; returning null deletes the entry.
        sessions.computeIfPresent(session.getStimateSessionId(),
                (id, registered) -> registered.getMessagingSessionId().equals(session.getMessagingSessionId()) ? null : registered);
    }

    public StimateMessagingSessionInfo get(String stimateSessionId) {
        return sessions.get(stimateSessionId);
    }
}
