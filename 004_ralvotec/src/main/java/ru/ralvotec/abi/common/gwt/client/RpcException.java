package ru.ralvotec.abi.common.gwt.client;

/**
 * Ошибка выполнения удаленного вызова, передаваемая клиенту с сообщением для пользователя.
 */
public class RpcException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RpcException() {
  }

  public RpcException(String message) {
    super(message);
  }

  public RpcException(String message, Throwable cause) {
    super(message, cause);
  }
}
