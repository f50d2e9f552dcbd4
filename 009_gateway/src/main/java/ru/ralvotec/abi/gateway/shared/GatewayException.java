package ru.ralvotec.abi.gateway.shared;

/**
 * Error of a call to the Stimate server through the gateway; base of the gateway's exceptions.
 */
public class GatewayException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GatewayException() {
	}

	public GatewayException(String message) {
		super(message);
	}

	public GatewayException(String message, Throwable cause) {
		super(message, cause);
	}

	public GatewayException(Throwable cause) {
		super(cause);
	}
}
