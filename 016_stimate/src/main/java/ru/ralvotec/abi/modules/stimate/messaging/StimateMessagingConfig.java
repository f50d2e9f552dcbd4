/*
 * Declares the Stimate messaging beans: one shared sessions registry, a broker configurer that
 * wraps WebSocket handlers to keep that registry current, and the handshake interceptor that puts
 * the Stimate session id into socket attributes.
 */
package ru.ralvotec.abi.modules.stimate.messaging;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Configuration
class StimateMessagingConfig {

    @Bean
    WebSocketMessageBrokerConfigurer stimateWebSocketMessageBrokerConfigurer() {
        return new StimateWebSocketMessageBrokerConfigurer();
    }

    @Bean
    StimateMessagingSessionsRegistry stimateMessagingSessionsRegistry() {
        return new StimateMessagingSessionsRegistry();
    }

    @Bean
    HandshakeInterceptor stimateMessagingHandshakeInterceptor() {
        return new StimateMessagingAttributesHandshakeInterceptor();
    }
}
