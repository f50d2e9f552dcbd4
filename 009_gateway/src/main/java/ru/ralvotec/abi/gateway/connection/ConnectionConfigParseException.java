/*
 * Unchecked exception for connection settings content that cannot be parsed; DrxConnectionConfig
 * throws it when a section's bytes fail to parse.
 */
package ru.ralvotec.abi.gateway.connection;

public class ConnectionConfigParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionConfigParseException() {
    }

    public ConnectionConfigParseException(String message) {
        super(message);
    }

    public ConnectionConfigParseException(Throwable cause) {
        super(cause);
    }

    public ConnectionConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
