/*
 * Unchecked exception reporting that an entity failed validation; the four constructors pass an
 * optional message and cause unchanged to RuntimeException.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.exception;

/**
 * Ошибка валидации сущности
 */
public class EntityValidateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityValidateException() {
    }

    public EntityValidateException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityValidateException(String message) {
        super(message);
    }

    public EntityValidateException(Throwable cause) {
        super(cause);
    }
}
