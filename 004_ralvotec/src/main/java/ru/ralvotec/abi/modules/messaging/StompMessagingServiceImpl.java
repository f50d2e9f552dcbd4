/*
 * Implements MessagingService over Spring's simple-messaging template. Raw byte payloads go out
 * unchanged, other payloads are converted by the template's converter, and user and session sends
 * both route through user destinations.
 */
package ru.ralvotec.abi.modules.messaging;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageSendingOperations;

class StompMessagingServiceImpl implements MessagingService {

    private final SimpMessageSendingOperations messagingTemplate;

    StompMessagingServiceImpl(SimpMessageSendingOperations messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }


    @Override
    public void send(String destination, Message<?> message) {
        // A byte[] payload is already serialized, so the message is sent as is; any other payload
        // goes through conversion with the original headers kept.
        if (message.getPayload() instanceof byte[]) {
            messagingTemplate.send(destination, message);
        } else {
            messagingTemplate.convertAndSend(destination, message.getPayload(), message.getHeaders());
        }
    }

    @Override
    public void sendToUser(String username, String destination, Message<?> message) {
        messagingTemplate.convertAndSendToUser(username, destination, message.getPayload(), message.getHeaders());
    }

    @Override
    public void sendToSession(String sessionId, String destination, Message<?> message) {
        // The session id is passed in place of a username and also set as the session header, so
        // user-destination resolution narrows delivery to that one session; leaving the accessor
        // mutable lets the template add its own headers.
        SimpMessageHeaderAccessor headerAccessor = SimpMessageHeaderAccessor.wrap(message);
        headerAccessor.setSessionId(sessionId);
        headerAccessor.setLeaveMutable(true);
        messagingTemplate.convertAndSendToUser(sessionId, destination, message.getPayload(), headerAccessor.getMessageHeaders());
    }

}
