/*
 * General unchecked exception for failures in remote calls on entities; its constructors only
 * forward a message and cause to RuntimeException.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception;

/**
 * Общая ошибка удаленных вызовов сущностей
 */
public class EntityRpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityRpcException() {
    }

    public EntityRpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityRpcException(String message) {
        super(message);
    }

    public EntityRpcException(Throwable cause) {
        super(cause);
    }
}
