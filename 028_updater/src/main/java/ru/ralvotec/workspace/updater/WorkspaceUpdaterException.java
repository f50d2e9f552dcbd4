/*
 * Unchecked exception that WorkspaceAppUpdater throws in place of Maven resolution, version
 * parsing and I/O errors, so callers need not declare them. Each constructor passes its arguments
 * straight to RuntimeException.
 */
package ru.ralvotec.workspace.updater;

public class WorkspaceUpdaterException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public WorkspaceUpdaterException() {
  }

  public WorkspaceUpdaterException(String message) {
    super(message);
  }

  public WorkspaceUpdaterException(Throwable cause) {
    super(cause);
  }

  public WorkspaceUpdaterException(String message, Throwable cause) {
    super(message, cause);
  }

  public WorkspaceUpdaterException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
