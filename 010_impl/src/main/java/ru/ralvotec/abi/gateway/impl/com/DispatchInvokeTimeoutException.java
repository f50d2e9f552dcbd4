/*
 * Narrower DispatchInvokeException for an invoke that timed out, so callers can catch timeouts
 * apart from other invoke failures. Its constructors only forward to the parent.
 */
package ru.ralvotec.abi.gateway.impl.com;

public class DispatchInvokeTimeoutException extends DispatchInvokeException {

	private static final long serialVersionUID = 1L;

	public DispatchInvokeTimeoutException() {
	}

	public DispatchInvokeTimeoutException(String message) {
		super(message);
	}

	public DispatchInvokeTimeoutException(Throwable cause) {
		super(cause);
	}

	public DispatchInvokeTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
