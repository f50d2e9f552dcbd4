/*
 * Unchecked exception that the installer throws for its own failures, such as an unusable archive
 * location or a failed service setup, with the usual four RuntimeException constructors.
 */
package ru.ralvotec.workspace.installer;

public class WorkspaceInstallerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WorkspaceInstallerException() {
		super();
	}

	public WorkspaceInstallerException(String message) {
		super(message);
	}

	public WorkspaceInstallerException(Throwable cause) {
		super(cause);
	}

	public WorkspaceInstallerException(String message, Throwable cause) {
		super(message, cause);
	}

}
