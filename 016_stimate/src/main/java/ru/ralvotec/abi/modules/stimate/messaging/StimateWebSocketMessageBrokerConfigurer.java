/*
 * Hooks the sessions registry into Spring's STOMP WebSocket transport by wrapping every handler in
 * a StimateMessagingSessionsRegistrator.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

class StimateWebSocketMessageBrokerConfigurer implements WebSocketMessageBrokerConfigurer {

    @Autowired
    private StimateMessagingSessionsRegistry sessionsRegistry;

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registry) {
        // The factory reads the field when it runs, after Spring has injected the registry bean
        // into this configurer.
        registry.addDecoratorFactory(handler -> new StimateMessagingSessionsRegistrator(handler, sessionsRegistry));
    }

}
