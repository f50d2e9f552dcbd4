/*
 * Unchecked exception for workspace errors, with constructors taking no message, a message, or a
 * message and its cause.
 */
package ru.ralvotec.abi.workspace.gwt.client;

/**
 * Ошибка работы рабочего места.
 */
public class WorkspaceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public WorkspaceException() {
  }

  public WorkspaceException(String message) {
    super(message);
  }

  public WorkspaceException(String message, Throwable cause) {
    super(message, cause);
  }
}
