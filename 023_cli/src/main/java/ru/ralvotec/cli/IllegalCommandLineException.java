/*
 * Unchecked exception for an invalid command line, with optional message and cause;
 * WorkspaceCommandLineProcessor.process lists it among the exceptions caught around a handler.
 */
package ru.ralvotec.cli;

public class IllegalCommandLineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalCommandLineException() {
	}

	public IllegalCommandLineException(String message) {
		super(message);
	}

	public IllegalCommandLineException(Throwable cause) {
		super(cause);
	}

	public IllegalCommandLineException(String message, Throwable cause) {
		super(message, cause);
	}
}
