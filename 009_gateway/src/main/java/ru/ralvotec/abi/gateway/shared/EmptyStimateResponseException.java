/*
 * Adds no logic to InvalidStimateResponseException; the constructors pass message and cause
 * upward, so any catch of the parent also catches this type.
 */
package ru.ralvotec.abi.gateway.shared;

public class EmptyStimateResponseException extends InvalidStimateResponseException {

	private static final long serialVersionUID = 1L;

	public EmptyStimateResponseException() {
	}
		
	public EmptyStimateResponseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public EmptyStimateResponseException(String message) {
		super(message);
	}
}
