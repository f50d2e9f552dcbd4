/*
 * Replaces the broker messaging template's converter with a wrapper. A PayloadWithHeaders payload
 * is then sent with its map entries as native STOMP headers, and only its inner payload is
 * serialized. Other payloads and all incoming conversion go to the template's original converter.
 * Being excluded from component scanning, it takes effect through import by the messaging
 * configuration.
 */
package ru.ralvotec.abi.modules.messaging;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.web.socket.config.annotation.DelegatingWebSocketMessageBrokerConfiguration;

import ru.ralvotec.workspace.config.ExcludeFromComponentScan;

@ExcludeFromComponentScan
@Configuration
class WorkspaceDelegatingWebSocketMessageBrokerConfiguration extends DelegatingWebSocketMessageBrokerConfiguration {

    /** Unwraps {@link PayloadWithHeaders}: its headers become native headers, its payload is converted by the delegate. */
    private static final class PayloadWithHeadersDelegatingMessageConverter implements MessageConverter {

        private final MessageConverter delegate;

        private PayloadWithHeadersDelegatingMessageConverter(MessageConverter messageConverter) {
            delegate = messageConverter;
        }

        @Override
        public Message<?> toMessage(Object payload, MessageHeaders headers) {
            if (payload instanceof PayloadWithHeaders) {
                PayloadWithHeaders payloadWithHeaders = (PayloadWithHeaders) payload;
                // Headers are written into the accessor already attached to the outgoing headers;
                // if none is found, the extra headers are dropped and only the payload is
                // unwrapped.
                SimpMessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getAccessor(headers, SimpMessageHeaderAccessor.class);
                if (headerAccessor != null) {
                    payloadWithHeaders.getHeaders().forEach(headerAccessor::setNativeHeader);
                }
                // The inner payload replaces the wrapper, so the delegate never sees a
                // PayloadWithHeaders.
                payload = payloadWithHeaders.getPayload();
            }
            return delegate.toMessage(payload, headers);
        }

        @Override
        public Object fromMessage(Message<?> message, Class<?> targetClass) {
            return delegate.fromMessage(message, targetClass);
        }
    }


    @Override
    public SimpMessagingTemplate brokerMessagingTemplate() {
        // The superclass builds the template first, so its default converter is already in place
        // to be wrapped.
        SimpMessagingTemplate brokerMessagingTemplate = super.brokerMessagingTemplate();
        MessageConverter defaultConverter = brokerMessagingTemplate.getMessageConverter();
        brokerMessagingTemplate.setMessageConverter(new PayloadWithHeadersDelegatingMessageConverter(defaultConverter));
        return brokerMessagingTemplate;
    }
}
