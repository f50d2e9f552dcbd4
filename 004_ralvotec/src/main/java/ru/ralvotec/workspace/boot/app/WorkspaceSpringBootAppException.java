/*
 * Unchecked exception that aborts application startup, for example when the workspace library
 * definitions cannot be read; its constructors mirror those of RuntimeException.
 */
package ru.ralvotec.workspace.boot.app;

public class WorkspaceSpringBootAppException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public WorkspaceSpringBootAppException() {
    super();
  }

  public WorkspaceSpringBootAppException(String message) {
    super(message);
  }

  public WorkspaceSpringBootAppException(Throwable cause) {
    super(cause);
  }

  public WorkspaceSpringBootAppException(String message, Throwable cause) {
    super(message, cause);
  }

}
