/*
 * During a WebSocket handshake, copies the id of the Stimate session bound to the HTTP request
 * into the handshake attributes, which the registrator later reads back to link the socket to that
 * session.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;

/**
 * Обработчик WebSocket рукопожатия, добавляющий параметр stimateSessionId в {@code org.springframework.web.socket.WebSocketSession}.
 *
 */
class StimateMessagingAttributesHandshakeInterceptor implements HandshakeInterceptor {

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
        // The cast assumes a servlet-based request; any other request type would fail with
        // ClassCastException.
        ServletServerHttpRequest serverHttpRequest = (ServletServerHttpRequest) request;
        StimateSession stimateSession = StimateSessionManager.getWebStimateSession(serverHttpRequest.getServletRequest());
        if (stimateSession != null) {
            attributes.put("stimateSessionId", stimateSession.getId());
        }
        // Always lets the handshake proceed; without a Stimate session the attribute is simply
        // absent and the registrator falls back to the authentication details.
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {
        // do nothing
    }
}
