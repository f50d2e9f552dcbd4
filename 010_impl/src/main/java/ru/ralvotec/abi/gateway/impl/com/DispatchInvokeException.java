/*
 * Subtype of DispatchException for failures of a dispatch invoke. Its four constructors only pass
 * the message and cause through to the parent.
 */
package ru.ralvotec.abi.gateway.impl.com;

public class DispatchInvokeException extends DispatchException {

	private static final long serialVersionUID = 1L;

	public DispatchInvokeException() {
	}

	public DispatchInvokeException(String message) {
		super(message);
	}

	public DispatchInvokeException(Throwable cause) {
		super(cause);
	}

	public DispatchInvokeException(String message, Throwable cause) {
		super(message, cause);
	}

}
