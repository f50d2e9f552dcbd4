/*
 * GatewayException subtype with no added state, and the parent of EmptyStimateResponseException,
 * so catching this type covers both.
 */
package ru.ralvotec.abi.gateway.shared;

public class InvalidStimateResponseException extends GatewayException {

	private static final long serialVersionUID = 1L;

	public InvalidStimateResponseException() {
	}
	
	public InvalidStimateResponseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public InvalidStimateResponseException(String message) {
		super(message);
	}
}
