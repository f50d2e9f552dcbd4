package ru.ralvotec.abi.modules.messaging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * <p>
 * Used for delivering message headers AND message payload to client. Value of {@link #payload} will be written as frame payload, native headers will be written as stomp headers of frame.
 * </p>
 * <p>Use this class to transfer a "metadata" (or some additional data) with frame payload.</p>
 */
public class PayloadWithHeaders {

    /** System headers also used as native headers */
    private static final Set<String> SYSTEM_HEADERS = new HashSet<>(Arrays.asList("id",
            "host", "accept-version", "message-id", "receipt", "receipt-id", "subscription", "version", "message", "ack", "nack", "login", "passcode", "destination",
            "content-type", "content-length", "heart-beat"));


    private final Object payload;
    private final Map<String, String> headers;


    public PayloadWithHeaders(Object payload, Map<String, String> headers) {
        this.payload = payload;
        this.headers = headers;
    }


    /**
     * Copies the original message's custom STOMP headers so they travel back to the client with
     * the payload.
     */
    public static PayloadWithHeaders fromMessage(Message<?> originalMessage) {
        return fromMessage(originalMessage, originalMessage.getPayload(), null);
    }

    public static PayloadWithHeaders fromMessage(Message<?> originalMessage, Object payload) {
        return fromMessage(originalMessage, payload, null);
    }

    /**
     * Only the first value of each native header is kept; STOMP system headers are dropped so they
     * cannot be overridden. additionalHeaders are applied last and replace copied headers with the
     * same name. Null additionalHeaders adds nothing.
     */
    public static PayloadWithHeaders fromMessage(Message<?> originalMessage, Object payload, Map<String, String> additionalHeaders) {
        final Map<String, String> headers = new HashMap<>();

        // Assumes the message carries a StompHeaderAccessor; otherwise headerAccessor is null and
        // the next line throws.
        StompHeaderAccessor headerAccessor = MessageHeaderAccessor.getAccessor(originalMessage, StompHeaderAccessor.class);
        Map<String, List<String>> nativeHeaders = (Map<String, List<String>>) headerAccessor.getHeader("nativeHeaders");

        if (nativeHeaders != null) {
            for (Map.Entry<String, List<String>> entry : nativeHeaders.entrySet()) {
                // Skips protocol headers such as destination or subscription, which would clash
                // with the outgoing frame.
                if (SYSTEM_HEADERS.contains(entry.getKey())) continue; // skip system headers
                List<String> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    headers.put(entry.getKey(), value.get(0));
                }
            }
        }

        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }

        return new PayloadWithHeaders(payload, headers);
    }


    public Object getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
