package ru.ralvotec.abi.modules.messaging;

/**
 * Destination prefixes shared by broker setup and callers; changing one changes routing for every
 * client.
 */
public final class MessagingConstants {

    public static final String MODULE_ID = "messaging";

    // Server-to-client stomp destinations
    public static final String TOPIC_DESTINATION_PREFIX = "/topic";
    public static final String QUEUE_DESTINATION_PREFIX = "/queue";

    // Client-to-server stomp destinations
    public static final String HANDLERS_DESTINATION_PREFIX = "/app";

    // Prefix for "user" destination
    public static final String USER_DESTINATION_PREFIX = "/user";

}
