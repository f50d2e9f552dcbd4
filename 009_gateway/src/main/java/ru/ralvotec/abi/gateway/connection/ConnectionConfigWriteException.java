/*
 * Unchecked exception for failures to serialize connection settings to bytes; every constructor
 * needs a message.
 */
package ru.ralvotec.abi.gateway.connection;

public class ConnectionConfigWriteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionConfigWriteException(String message) {
        super(message);
    }

    public ConnectionConfigWriteException(String message, Throwable cause) {
        super(message, cause);
    }

}
