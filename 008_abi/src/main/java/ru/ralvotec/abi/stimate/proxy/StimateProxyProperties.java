/*
 * Binds the "stimate.proxy.*" settings that switch the proxy server on and give its listening port
 * and the target host and port. ignoreUnknownFields lets extra keys under the prefix bind without
 * error.
 */
package ru.ralvotec.abi.stimate.proxy;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = StimateProxyProperties.PREFIX, ignoreUnknownFields = true)
public class StimateProxyProperties {

    public static final String PREFIX = "stimate.proxy";
    /**
     * The key constants let other code refer to these settings. For example, the handler
     * annotation uses ENABLED in its condition.
     */
    public static final String ENABLED = PREFIX + ".enabled";
    public static final String PORT = PREFIX + ".port";
    public static final String PROXY_TO_HOST = PREFIX + ".proxy-to-host";
    public static final String PROXY_TO_PORT = PREFIX + ".proxy-to-port";

    /**
     * Включает прокси-сервер
     */
    private boolean enabled;
    /**
     * Порт для запуска прокси-сервера
     */
    private int port;
    /**
     * Хост для проксирования
     */
    private String proxyToHost;
    /**
     * Порт для проксирования
     */
    private String proxyToPort;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProxyToHost() {
        return proxyToHost;
    }

    public void setProxyToHost(String proxyToHost) {
        this.proxyToHost = proxyToHost;
    }

    public String getProxyToPort() {
        return proxyToPort;
    }

    public void setProxyToPort(String proxyToPort) {
        this.proxyToPort = proxyToPort;
    }
}
