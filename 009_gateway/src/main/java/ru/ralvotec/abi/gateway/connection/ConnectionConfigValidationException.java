/*
 * Unchecked exception for settings that break a rule, such as a duplicate user name; every
 * constructor needs a message.
 */
package ru.ralvotec.abi.gateway.connection;

public class ConnectionConfigValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionConfigValidationException(String message) {
        super(message);
    }

    public ConnectionConfigValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
