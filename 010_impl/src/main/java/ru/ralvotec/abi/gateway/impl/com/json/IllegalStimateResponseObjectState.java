/*
 * Unchecked exception for a stimate response object in an invalid state; its four constructors
 * pass the message and cause straight to RuntimeException.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

public class IllegalStimateResponseObjectState extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalStimateResponseObjectState() {
        super();
    }

    public IllegalStimateResponseObjectState(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalStimateResponseObjectState(String message) {
        super(message);
    }

    public IllegalStimateResponseObjectState(Throwable cause) {
        super(cause);
    }
}
