/*
 * Holds the messaging settings that Spring binds from keys under workspace.messaging, each with a
 * default used when the key is absent. The broker configuration reads them to register the STOMP
 * endpoint, set heartbeats and open the endpoint to anonymous requests.
 */
package ru.ralvotec.abi.modules.messaging;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = MessagingConfigProperties.PREFIX, ignoreUnknownFields = true)
public class MessagingConfigProperties {

    public static final String PREFIX = "workspace.messaging";


    /**
     * Key of the bound endpointPath field.
     */
    public static final String ENDPOINT_PATH = PREFIX + ".endpoint-path";
    public static final String DEFAULT_ENDPOINT_PATH = "/messaging";

    /**
     * Registered as the STOMP endpoint path; when anonymous access is enabled, every path beneath
     * it is opened as well.
     */
    private String endpointPath = DEFAULT_ENDPOINT_PATH;

    /**
     * Heartbeat intervals in milliseconds, handed to the simple broker as {server, client}; the
     * default of 10000 means ten seconds each way.
     */
    private int heartbeatClient = 10000;
    private int heartbeatServer = 10000;

    private boolean heartbeatEnabled = true;

    /**
     * Defaults to false; only when true is the endpoint opened to all requests.
     */
    private boolean allowAnonymousAccess;

    /**
     * Applied to the endpoint only when it holds non-whitespace text; null or blank leaves the
     * endpoint's origin setting untouched.
     */
    private String allowedOrigins;

    public String getEndpointPath() {
        return endpointPath;
    }

    public void setEndpointPath(String endpointPath) {
        this.endpointPath = endpointPath;
    }

    public int getHeartbeatClient() {
        return heartbeatClient;
    }

    public void setHeartbeatClient(int heartbeatClient) {
        this.heartbeatClient = heartbeatClient;
    }

    public int getHeartbeatServer() {
        return heartbeatServer;
    }

    public void setHeartbeatServer(int heartbeatServer) {
        this.heartbeatServer = heartbeatServer;
    }

    public boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    public void setHeartbeatEnabled(boolean heartbeatEnabled) {
        this.heartbeatEnabled = heartbeatEnabled;
    }

    public boolean isAllowAnonymousAccess() {
        return allowAnonymousAccess;
    }

    public void setAllowAnonymousAccess(boolean allowAnonymousAccess) {
        this.allowAnonymousAccess = allowAnonymousAccess;
    }

    public String getAllowedOrigins() {
        return allowedOrigins;
    }

    public void setAllowedOrigins(String allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }
}
