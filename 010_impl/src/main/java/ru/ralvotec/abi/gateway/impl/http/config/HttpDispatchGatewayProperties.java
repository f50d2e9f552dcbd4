/*
 * Binds Spring Boot settings under the "abi.gw.http" prefix into a mutable bean for the HTTP
 * dispatch gateway. It holds the parameter and response encodings, the target host, port and SSL
 * flag, and the connection timeout, pool size, stale-connection check and response timeout. Each
 * field initializer is the default used when its property is absent, and unknown keys under the
 * prefix are ignored rather than failing startup.
 */
package ru.ralvotec.abi.gateway.impl.http.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = HttpDispatchGatewayProperties.PREFIX, ignoreUnknownFields = true)
public class HttpDispatchGatewayProperties {

	/**
	 * The full property keys are exposed as constants so other code can name a setting without
	 * repeating its string.
	 */
	public static final String PREFIX = "abi.gw.http";
	public static final String PARAM_ENCODING = PREFIX + ".param-encoding";
	/**
	 * This one constant is the default for both encodings, so changing it changes the request and
	 * response defaults together.
	 */
	public static final String PARAM_ENCODING_DEFAULT = "cp1251";
	public static final String RESPONSE_ENCODING = PREFIX + ".response-encoding";
	public static final String HOST = PREFIX + ".host";
	public static final String PORT = PREFIX + ".port";
	public static final String USE_SSL = PREFIX + ".use-ssl";
	public static final String CONNECTION_TIMEOUT = PREFIX + ".connection-timeout";
	public static final String MAX_CONNECTIONS = PREFIX + ".max-connections";
	public static final String STALE_CONNECTION_CHECKING_ENABLED = PREFIX + ".stale-connection-checking-enabled";

	private String paramEncoding = PARAM_ENCODING_DEFAULT;
	private String responseEncoding = PARAM_ENCODING_DEFAULT;
	private String host = "localhost";
	private int port = 8081;
	/**
	 * Left at the Java default, so SSL stays off unless use-ssl is set to true.
	 */
	private boolean useSsl;
	/**
	 * The unit of this value is set by whatever code consumes it, not by this class.
	 */
	private int connectionTimeout = 60;
	private int maxConnections = 200;
	private boolean staleConnectionCheckingEnabled = true;
	/**
	 * Unlike the other settings, this one has no key constant, but Spring's relaxed binding still
	 * fills it from "abi.gw.http.response-timeout".
	 */
	private int responseTimeout = 300;

	public String getParamEncoding() {
		return paramEncoding;
	}

	public void setParamEncoding(String paramEncoding) {
		this.paramEncoding = paramEncoding;
	}

	public String getResponseEncoding() {
		return responseEncoding;
	}

	public void setResponseEncoding(String responseEncoding) {
		this.responseEncoding = responseEncoding;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public boolean isStaleConnectionCheckingEnabled() {
		return staleConnectionCheckingEnabled;
	}

	public void setStaleConnectionCheckingEnabled(boolean staleConnectionCheckingEnabled) {
		this.staleConnectionCheckingEnabled = staleConnectionCheckingEnabled;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}
}
