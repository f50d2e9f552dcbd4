/*
 * Configures the STOMP endpoint and the simple broker from MessagingConfigProperties. It registers
 * the endpoint with optional origins and handshake interceptors, maps /app to application handlers
 * and /topic and /queue to the in-memory broker, and turns on heartbeats when enabled. Heartbeats
 * need a scheduler that this class creates itself and shuts down in destroy.
 */
package ru.ralvotec.abi.modules.messaging;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.config.SimpleBrokerRegistration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.StringUtils;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.StompWebSocketEndpointRegistration;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;

class WorkspaceMessageBrokerConfigurer implements WebSocketMessageBrokerConfigurer, DisposableBean {


    private final MessagingConfigProperties properties;

    /**
     * Stays empty unless the container injects interceptors through the optional setter below.
     */
    private List<HandshakeInterceptor> handshakeInterceptors = Collections.emptyList();

    /**
     * Heartbeat scheduler created outside the container; shut down when this bean is destroyed.
     */
    private ThreadPoolTaskScheduler heartbeatScheduler;

    WorkspaceMessageBrokerConfigurer(MessagingConfigProperties properties) {
        this.properties = properties;
    }


    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        StompWebSocketEndpointRegistration endpoint = registry.addEndpoint(properties.getEndpointPath());
        if (StringUtils.hasText(properties.getAllowedOrigins())) {
            endpoint.setAllowedOrigins(properties.getAllowedOrigins());
        }

        if (!handshakeInterceptors.isEmpty()) {
            endpoint.addInterceptors(handshakeInterceptors.toArray(new HandshakeInterceptor[0]));
        }
    }


    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // Messages sent to /app destinations go to application handlers, while those sent to
        // /topic or /queue go to the simple broker.
        registry.setApplicationDestinationPrefixes(MessagingConstants.HANDLERS_DESTINATION_PREFIX);
        SimpleBrokerRegistration broker = registry.enableSimpleBroker(MessagingConstants.TOPIC_DESTINATION_PREFIX, MessagingConstants.QUEUE_DESTINATION_PREFIX);

        if (properties.isHeartbeatEnabled()) {
            configureBrokerHeartbeats(broker);
        }
    }


    @Autowired(required = false)
    void setHandshakeInterceptors(List<HandshakeInterceptor> handshakeInterceptors) {
        this.handshakeInterceptors = handshakeInterceptors;
    }


    @Override
    public void destroy() {
        // The null check makes destroy harmless when heartbeats were never configured or destroy
        // runs twice.
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdown();
            heartbeatScheduler = null;
        }
    }


    private void configureBrokerHeartbeats(SimpleBrokerRegistration broker) {
        // The simple broker needs its own scheduler to send heartbeats
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setThreadNamePrefix("MsgHeartbeat-");
        // Initialized by hand because the scheduler is not a container bean; without this call it
        // has no thread pool to run on.
        taskScheduler.afterPropertiesSet();
        this.heartbeatScheduler = taskScheduler;

        // The array is {server, client}: with the defaults, the broker sends a heartbeat every
        // 10000 ms and expects one from the client every 10000 ms.
        broker.setTaskScheduler(taskScheduler)
                .setHeartbeatValue(new long[]{properties.getHeartbeatServer(), properties.getHeartbeatClient()});
    }
}
