/*
 * Unchecked exception thrown when configuration cannot be read, no handler is found, or
 * ProcessUtils cannot start a command or read its output.
 */
package ru.ralvotec.cli;

public class WorkspaceCommandLineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WorkspaceCommandLineException() {
    }

    public WorkspaceCommandLineException(String message) {
        super(message);
    }

    public WorkspaceCommandLineException(Throwable cause) {
        super(cause);
    }

    public WorkspaceCommandLineException(String message, Throwable cause) {
        super(message, cause);
    }
}
