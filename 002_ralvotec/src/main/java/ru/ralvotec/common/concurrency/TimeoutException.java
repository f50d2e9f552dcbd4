package ru.ralvotec.common.concurrency;

/**
 * Unchecked exception for a wait that did not finish in time.
 */
public class TimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
