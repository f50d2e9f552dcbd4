package ru.ralvotec.abi.modules.security;

/**
 * Базовое исключение модуля безопасности; передается клиенту через GWT-RPC.
 */
public class SecurityException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SecurityException() {
  }

  public SecurityException(String message) {
    super(message);
  }

  public SecurityException(String message, Throwable cause) {
    super(message, cause);
  }
}
