/*
 * GatewayException subtype with no added state; each constructor forwards its message and cause
 * unchanged, so catching GatewayException also catches it.
 */
package ru.ralvotec.abi.gateway.shared;

public class GatewayCallbackException extends GatewayException {

	private static final long serialVersionUID = 1L;

	public GatewayCallbackException() {
	}

	public GatewayCallbackException(String message, Throwable cause) {
		super(message, cause);
	}

	public GatewayCallbackException(String message) {
		super(message);
	}

	public GatewayCallbackException(Throwable cause) {
		super(cause);
	}
	
	
}
