/*
 * Decorates a WebSocket handler so each opened connection is recorded in the sessions registry
 * under its Stimate session id and removed on close. The Stimate id comes first from the handshake
 * attribute, otherwise from the request parameters held in the connection's authentication
 * details; connections with neither pass through unrecorded. Both hooks call the wrapped handler
 * before touching the registry.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;

class StimateMessagingSessionsRegistrator extends WebSocketHandlerDecorator {

    private static final Logger log = LoggerFactory.getLogger(StimateMessagingSessionsRegistrator.class);

    private final StimateMessagingSessionsRegistry sessionsRegistry;

    StimateMessagingSessionsRegistrator(WebSocketHandler delegate, StimateMessagingSessionsRegistry sessionsRegistry) {
        super(delegate);
        this.sessionsRegistry = sessionsRegistry;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // The delegate runs first; if it throws, the connection is never registered.
        super.afterConnectionEstablished(session);
        registerStimateSession(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        log.debug("afterConnectionClosed: session={}, closeStatus={}", session, closeStatus);
        // The delegate is notified first; unregistration happens only if it returns normally.
        super.afterConnectionClosed(session, closeStatus);
        unregisterStimateSession(session);
    }

    private void registerStimateSession(WebSocketSession session) {
        StimateMessagingSessionInfo stimateSession = extractStimateSession(session);
        if (stimateSession == null) {
            return;
        }
        log.debug("Register new Stimate Messaging session={} for stimateSession={}", stimateSession.getMessagingSessionId(), stimateSession.getStimateSessionId());
        sessionsRegistry.register(stimateSession);
    }

    private void unregisterStimateSession(WebSocketSession session) {
        StimateMessagingSessionInfo stimateSession = extractStimateSession(session);
        if (stimateSession == null) {
            return;
        }
        log.debug("Unregister Stimate Messaging session={} for stimateSession={}", stimateSession.getMessagingSessionId(), stimateSession.getStimateSessionId());
        // The registry drops the entry only if it still points to this messaging session, so
        // closing an older connection keeps a newer one.
        sessionsRegistry.unregister(stimateSession);
    }

    private StimateMessagingSessionInfo extractStimateSession(WebSocketSession session) {
        // Attribute set by StimateMessagingAttributesHandshakeInterceptor; it takes precedence
        // over the authentication details.
        String stimateSessionId = (String) session.getAttributes().get("stimateSessionId");
        if (stimateSessionId != null) {
            return new StimateMessagingSessionInfo(session.getId(), stimateSessionId);
        }
        // Fallback: the principal must be a Spring Authentication whose details are
        // WorkspaceWebAuthenticationDetails holding a stimateSessionId parameter; any missing link
        // yields null and skips registration.
        Principal principal = session.getPrincipal();
        if (!(principal instanceof Authentication)) {
            return null;
        }
        Object details = ((Authentication) principal).getDetails();
        if (!(details instanceof WorkspaceWebAuthenticationDetails)) {
            return null;
        }
        WorkspaceWebAuthenticationDetails workspaceDetails = (WorkspaceWebAuthenticationDetails) details;
        stimateSessionId = workspaceDetails.getParameter("stimateSessionId");
        if (stimateSessionId == null) {
            return null;
        }
        return new StimateMessagingSessionInfo(session.getId(), stimateSessionId);
    }
}
