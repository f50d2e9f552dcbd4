/*
 * Gateway exception for an invocation that timed out; each constructor only passes its message and
 * cause on to GatewayException, adding no state of its own.
 */
package ru.ralvotec.abi.gateway.shared;

public class StimateGatewayInvokeTimeoutException extends GatewayException{
	private static final long serialVersionUID = 1L;

	public StimateGatewayInvokeTimeoutException() {
	}

	public StimateGatewayInvokeTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public StimateGatewayInvokeTimeoutException(String message) {
		super(message);
	}

	public StimateGatewayInvokeTimeoutException(Throwable cause) {
		super(cause);
	}

}
