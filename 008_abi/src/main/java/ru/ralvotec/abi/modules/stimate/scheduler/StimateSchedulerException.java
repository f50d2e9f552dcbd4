/*
 * Unchecked exception for scheduler errors with the four usual constructor forms, so callers need
 * not declare or catch it.
 */
package ru.ralvotec.abi.modules.stimate.scheduler;

public class StimateSchedulerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StimateSchedulerException() {
    }

    public StimateSchedulerException(String message) {
        super(message);
    }

    public StimateSchedulerException(Throwable cause) {
        super(cause);
    }

    public StimateSchedulerException(String message, Throwable cause) {
        super(message, cause);
    }
}
