/*
 * Runtime exception for a failed permission check, as thrown by ClientSecurity's assert methods.
 */
package ru.ralvotec.abi.modules.security.authz;

import ru.ralvotec.abi.modules.security.SecurityException;

/**
 * Недостаточно разрешений для выполнения операции.
 */
public class AccessDeniedException extends SecurityException {

  private static final long serialVersionUID = 1L;

  public AccessDeniedException() {
  }

  public AccessDeniedException(String message) {
    super(message);
  }
}
