package ru.ralvotec.abi.gateway.impl.com;

/**
 * Error of the dispatch layer: the transport to the Stimate server or the session lock.
 */
public class DispatchException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DispatchException() {
	}

	public DispatchException(String message) {
		super(message);
	}

	public DispatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public DispatchException(Throwable cause) {
		super(cause);
	}
}
