/*
 * Wires the messaging module. It imports the template-customizing configuration, binds the
 * messaging properties, and exposes beans for HTTP security, broker setup and the
 * MessagingService. The properties bean is injected into the field and read by both the security
 * rule and the broker configurer.
 */
package ru.ralvotec.abi.modules.messaging;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.workspace.config.ExcludeFromComponentScan;

@ExcludeFromComponentScan
@Configuration
@Import({WorkspaceDelegatingWebSocketMessageBrokerConfiguration.class})
public class WorkspaceMessageBrokerConfiguration {

    @Autowired
    private MessagingConfigProperties properties;


    @Bean
    HttpSecurityConfigurer workspaceMessagingHttpSecurityConfigurer() {
        return new HttpSecurityConfigurer() {

            @Override
            public void configure(HttpSecurity http) {
                try {
                    // Only when anonymous access is enabled are the endpoint path and everything
                    // below it permitted without authentication; with the default path, both
                    // /messaging and /messaging/x match.
                    if (properties.isAllowAnonymousAccess()) {
                        http.authorizeRequests().antMatchers(properties.getEndpointPath(), properties.getEndpointPath() + "/**").permitAll();
                    }
                } catch (Exception e) {
                    // configure declares no checked exceptions, so any thrown by HttpSecurity are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        };
    }


    @Bean
    @Order(-100)
    WebSocketMessageBrokerConfigurer workspaceMessageBrokerConfigurer() {
        return new WorkspaceMessageBrokerConfigurer(properties);
    }


    @Bean
    MessagingService workspaceMessagingService(SimpMessageSendingOperations messagingTemplate) {
        return new StompMessagingServiceImpl(messagingTemplate);
    }

    @Bean
    MessagingConfigProperties workspaceMessagingConfigProperties() {
        return new MessagingConfigProperties();
    }

}
