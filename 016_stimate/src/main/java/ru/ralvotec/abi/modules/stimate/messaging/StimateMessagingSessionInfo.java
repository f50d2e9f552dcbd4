/*
 * Immutable pair linking a WebSocket messaging session id to its Stimate session id; the registry
 * keys by the Stimate id and compares the messaging id on removal.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

public class StimateMessagingSessionInfo {

    private final String messagingSessionId;

    private final String stimateSessionId;

    public StimateMessagingSessionInfo(String messagingSessionId, String stimateSessionId) {
        this.messagingSessionId = messagingSessionId;
        this.stimateSessionId = stimateSessionId;
    }

    public String getMessagingSessionId() {
        return messagingSessionId;
    }

    public String getStimateSessionId() {
        return stimateSessionId;
    }
}
