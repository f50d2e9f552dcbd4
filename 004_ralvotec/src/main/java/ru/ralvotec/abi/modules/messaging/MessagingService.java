/*
 * Sends a message to a destination as a whole, to a named user, or to a single session.
 */
package ru.ralvotec.abi.modules.messaging;

import org.springframework.messaging.Message;

public interface MessagingService {

    void send(String destination, Message<?> message);

    void sendToUser(String username, String destination, Message<?> message);

    void sendToSession(String sessionId, String destination, Message<?> message);

}
